package billing.iab;

public final class R {

  private R() {}

  public static final class layout {
    private layout() {}
    public static final int iab_ca6d0d5f__activity__iab = 2131492979;
    public static final int iab_ca6d0d5f__activity__iab__progress_bar = 2131492980;
  }

}
