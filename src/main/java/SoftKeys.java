/**
 * Soft-key codes of the phone. detect() reads microedition.platform: Motorola sends -21 and -22,
 * Siemens -1 and -4, and the others (Nokia, Sony Ericsson, Samsung, MicroEmulator) -6 and -7.
 */
public final class SoftKeys {
  /**
   * Until detect() runs, the getters return -6 and -7.
   */
  private static int leftKey = -6;
  private static int rightKey = -7;

  public static void detect() {
      String platform = System.getProperty("microedition.platform");
      // A missing property becomes an empty string, which matches neither check and so gets -6 and
      // -7.
      platform = (platform == null) ? "" : platform.toLowerCase();
      if (platform.indexOf("moto") != -1 || platform.startsWith("mot-")) {
          leftKey = -21;
          rightKey = -22;
      } else if (platform.indexOf("siemens") != -1 || platform.startsWith("sie-")) {
          leftKey = -1;
          rightKey = -4;
      } else {
          leftKey = -6;
          rightKey = -7;
      }
  }

  public static int getLeft() {return leftKey;}

  public static int getRight() {return rightKey;}
}
