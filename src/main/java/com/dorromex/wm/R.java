package com.dorromex.wm;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int black = 0x7f020002;

    public static int purple_200 = 0x7f020012;

    public static int purple_500 = 0x7f020013;

    public static int purple_700 = 0x7f020014;

    public static int teal_200 = 0x7f020015;

    public static int teal_700 = 0x7f020016;

    public static int white = 0x7f020019;
  }

  public static final class drawable {
    private drawable() {}

    public static int bg_weather_widget = 0x7f040004;

    public static int ic_launcher_background = 0x7f040020;

    public static int ic_launcher_foreground = 0x7f040021;
  }

  public static final class id {
    private id() {}

    public static int widget_alert_status = 0x7f050065;

    public static int widget_condition = 0x7f050066;

    public static int widget_high_low = 0x7f050067;

    public static int widget_location = 0x7f050068;

    public static int widget_precipitation = 0x7f050069;

    public static int widget_root = 0x7f05006a;

    public static int widget_temperature = 0x7f05006b;

    public static int widget_updated_time = 0x7f05006c;
  }

  public static final class layout {
    private layout() {}

    public static int widget_weather_layout = 0x7f070009;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f080000;

    public static int ic_launcher_round = 0x7f080001;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0a0001;

    public static int widget_description = 0x7f0a0069;
  }

  public static final class style {
    private style() {}

    public static int Theme_MyApplication = 0x7f0b000a;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 0x7f0d0000;

    public static int data_extraction_rules = 0x7f0d0001;

    public static int weather_widget_info = 0x7f0d0002;
  }
}
