/*
 * Builds TLS client sockets whose trust decisions come from a PKCS12 key store stored as an
 * Android raw resource. make_ssl asks make_ssl_factory for a factory, which builds an SSLContext
 * from make_trust_managers, which in turn loads the key store through load_key_store. Each stage
 * caches its result in a static map keyed by the resource id alone. So the password is used only
 * on the first load for an id, and later calls with another password get the cached objects.
 * AtomicMap supplies a synchronized get and compare-and-set, so concurrent first calls all return
 * the value stored first.
 */
package d.net;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.Socket;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public final class Sockets {

	private Sockets() {}

	private static final AtomicMap<Integer, TrustManager[]>     MAP_OF_X509_TRUST_MANAGERS     = new AtomicMap<>();
	private static final AtomicMap<Integer, SSLSocketFactory>   MAP_OF_SOCKET_FACTORIES        = new AtomicMap<>();
	private static final AtomicMap<Integer, KeyStore>           MAP_OF_KEY_STORES              = new AtomicMap<>();

	/**
	 * The PKCS12 key store should be inside a raw resource folder
	 */
	private static KeyStore
	load_key_store(Context c, int key_store_raw_res_id, char[] pass) throws Exception {
		// A cached store is returned without reading the resource again.
		KeyStore ks = MAP_OF_KEY_STORES.get(key_store_raw_res_id);
		if (ks != null) {
			return ks;
		}

		try (InputStream KSIn = new BufferedInputStream(c.getResources().openRawResource(key_store_raw_res_id))) {
			ks = KeyStore.getInstance("PKCS12");
			ks.load(KSIn, pass);

			final KeyStore entry = ks;
			// If another thread stored a key store for this id first, that one is returned
			// instead, so callers share one instance per id.
			if (!MAP_OF_KEY_STORES.compareAndSet(key_store_raw_res_id, null, entry)) {
				ks = MAP_OF_KEY_STORES.get(key_store_raw_res_id);
			}

			return ks;
		}
	}

	public static KeyStore.Builder
	new_key_store_builder(Context c, int key_store_raw_res_id, char[] pass) throws Exception {
		KeyStore ks = load_key_store(c, key_store_raw_res_id, pass);
		// The same password that opened the store becomes the builder's protection parameter.
		KeyStore.PasswordProtection pp = new KeyStore.PasswordProtection(pass);

		return KeyStore.Builder.newInstance(ks, pp);
	}

	public static Socket
	make_ssl(Context c, int key_store_raw_res_id, char[] pass, String host, int port) throws Exception {
		SSLSocketFactory sf = make_ssl_factory(c, key_store_raw_res_id, pass);

		Socket s = sf.createSocket(host, port);
		// Sets a 30-second limit on blocking reads. createSocket has already connected, so no
		// connect timeout applies here.
		s.setSoTimeout(Net.NETWORK_IO_TIMEOUT);

		return s;
	}

	public static SSLSocketFactory
	make_ssl_factory(Context ctx, int key_store_raw_res_id, char[] pass) throws Exception {
		SSLSocketFactory ssf = MAP_OF_SOCKET_FACTORIES.get(key_store_raw_res_id);
		if (ssf != null) {
			return ssf;
		}

		SSLContext sslc = SSLContext.getInstance("TLS");
		TrustManager tmf[] = make_trust_managers(ctx, key_store_raw_res_id, pass);
		// Only trust managers are supplied: null key managers mean no client certificate is
		// presented, and a null random source selects the default one.
		sslc.init(null, tmf, null);

		ssf = sslc.getSocketFactory();
		if (MAP_OF_SOCKET_FACTORIES.compareAndSet(key_store_raw_res_id, null, ssf)) {
			return ssf;
		} else {
			return MAP_OF_SOCKET_FACTORIES.get(key_store_raw_res_id);
		}
	}


	public static TrustManager[]
	make_trust_managers(Context ctx, int key_store_raw_res_id, char[] pass) throws Exception {
		TrustManager[] tm = MAP_OF_X509_TRUST_MANAGERS.get(key_store_raw_res_id);
		if (tm != null) {
			return tm;
		}

		KeyStore ks = load_key_store(ctx, key_store_raw_res_id, pass);

		// The platform's default trust algorithm is initialised with the loaded key store, so
		// server certificates are checked against its entries.
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ks);
		tm = tmf.getTrustManagers();

		if (MAP_OF_X509_TRUST_MANAGERS.compareAndSet(key_store_raw_res_id, null, tm)) {
			return tm;
		} else {
			return MAP_OF_X509_TRUST_MANAGERS.get(key_store_raw_res_id);
		}
	}

	/**
	 * Backs all three caches with a HashMap guarded by the instance's lock. It overrides only the
	 * methods Sockets uses, treating K as a map key rather than an object holding a field.
	 */
	private static final class AtomicMap<K, V> extends AtomicReferenceFieldUpdater<K, V> {
		private final Map<K, V> map = new HashMap<>();

		@Override public synchronized V
		get(K obj) {
			return map.get(obj);
		}

		@Override public synchronized void
		set(K obj, V newValue) {
			map.put(obj, newValue);
		}

		/**
		 * This method and weakCompareAndSet delegate to the synchronized set and compareAndSet, so
		 * they share their locking.
		 */
		@Override public void
		lazySet(K obj, V newValue) {
			set(obj, newValue);
		}

		@Override public synchronized boolean
		compareAndSet(K obj, V expect, V update) {
			V e = map.get(obj);

			// The update is rejected when exactly one of the current and expected values is null,
			// or when both are non-null and not equal. So an expected null succeeds only when the
			// key is absent or mapped to null.
			if ((e != null && expect == null)
				||  (e == null && expect != null)
				||  e != null && expect != null && !e.equals(expect)) {
				return false;
			}

			map.put(obj, update);
			return true;
		}

		@Override public boolean
		weakCompareAndSet(K obj, V expect, V update) {
			return compareAndSet(obj, expect, update);
		}
	}
}
