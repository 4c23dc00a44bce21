package jp.co.nordatra.clocksmp;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static final int icon = 0x7f010000;
  }

  public static final class string {
    private string() {}

    public static final int app_name = 0x7f020000;
  }

  public static final class style {
    private style() {}

    public static final int Theme_PlayCore_Transparent = 0x7f030000;
  }
}
