package local.test.fiftyone.webview;

public final class R {
  public static final class drawable {
    public static final int entry51_0 = 2130771976;
    public static final int entry51_1 = 2130771977;
    public static final int entry51_2 = 2130771978;
    public static final int entry51_3 = 2130771979;
    public static final int entry51_4 = 2130771980;
    public static final int entry51_5 = 2130771981;
    public static final int entry51_6 = 2130771982;
    public static final int entry51_7 = 2130771983;
    public static final int entry51_8 = 2130771984;
  }

  public static final class mipmap {
    public static final int icon = 2130837504;
  }

  public static final class raw {
    public static final int isrg_root_x1 = 2130903040;
    public static final int isrg_root_x2 = 2130903041;
    public static final int isrg_root_ye = 2130903042;
  }

  public static final class string {
    public static final int launcher_name = 2130968576;
  }

  public static final class xml {
    public static final int network_security_config = 2131034112;
  }
}
