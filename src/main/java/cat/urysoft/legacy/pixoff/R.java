package cat.urysoft.legacy.pixoff;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static final int legacy_launcher = 0x7f010000;
  }
}
