/*
 * Lazily created shared instance that keeps the last float passed to a(float) and pushes it to the
 * state publisher of each session from e().c(). a(Context) must run before b() or c(), since both
 * call d, which only a(Context) assigns.
 */
package com.iab.omid.library.adcolony.b;

import android.content.Context;
import android.os.Handler;

import com.iab.omid.library.adcolony.walking.TreeWalker;

public class f implements com.iab.omid.library.adcolony.a.c, b.a {

    private static f f;

    private final com.iab.omid.library.adcolony.a.e b_3;

    private final com.iab.omid.library.adcolony.a.b c;

    private a e;
    private com.iab.omid.library.adcolony.a.d_2 d;
    private float a_3 = 0;

    public f(com.iab.omid.library.adcolony.a.e tickerFactory,
             com.iab.omid.library.adcolony.a.b configProvider) {
        this.b_3 = tickerFactory;
        this.c = configProvider;
    }

    /**
     * The first call builds the instance with new collaborators, and later calls return the same
     * one.
     */
    public static f a() {
        if (f == null) {
            com.iab.omid.library.adcolony.a.b configProvider = new com.iab.omid.library.adcolony.a.b();
            com.iab.omid.library.adcolony.a.e tickerFactory = new com.iab.omid.library.adcolony.a.e();

            f = new f(tickerFactory, configProvider);
        }

        return f;
    }

    private a e() {
        if (e == null)
            e = a.a();

        return e;
    }

    @Override
    public void a(float v) {
        a_3 = v;

        for (com.iab.omid.library.adcolony.adsession.a session : e().c())
            session.getAdSessionStatePublisher().a(v);
    }

    public void a(Context context) {
        com.iab.omid.library.adcolony.a.a config = c.a();
        d = b_3.a(new Handler(), context, config, this);
    }

    /**
     * Registers this with b.a() before calling b(). TreeWalker's a() runs only when b.a().d()
     * returns true.
     */
    public void b() {
        b.a().a(this);

        b.a().b();

        if (b.a().d())
            TreeWalker.getInstance().a();

        d.a();
    }

    public void c() {
        TreeWalker.getInstance().b();
        b.a().c();

        d.b();
    }

    /**
     * Returns 0 until a(float) is first called.
     */
    public float d() {
        return a_3;
    }
}
