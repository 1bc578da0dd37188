package com.solmetix.app;

public final class R {
  private R() {}

  public static final class bool {
    public static int light_status = 0x7f040002;
    public static int night = 0x7f040004;
    private bool() {}
  }

  public static final class color {
    public static int accent = 0x7f050019;
    public static int danger = 0x7f050030;
    public static int divider = 0x7f05005b;
    public static int go = 0x7f050060;
    public static int nav_banner = 0x7f0502f6;
    public static int nav_dim = 0x7f0502f7;
    public static int nav_text = 0x7f0502f8;
    public static int on_primary = 0x7f0502fb;
    public static int panel = 0x7f0502fc;
    public static int panel_solid = 0x7f0502fd;
    public static int price = 0x7f0502fe;
    public static int primary = 0x7f0502ff;
    public static int route = 0x7f05030a;
    public static int route_casing = 0x7f05030b;
    public static int surface = 0x7f050310;
    public static int surface_alt = 0x7f050311;
    public static int text_dim = 0x7f050318;
    public static int text_main = 0x7f050319;
    public static int warn = 0x7f05031c;
    private color() {}
  }

  public static final class drawable {
    public static int card_bg = 0x7f070081;
    public static int exit_sign_bg = 0x7f070087;
    public static int handle_bg = 0x7f070088;
    public static int ic_launcher = 0x7f070093;
    public static int lane_bg = 0x7f07009d;
    public static int nav_banner_bg = 0x7f0700eb;
    public static int panel_bg = 0x7f0700fa;
    public static int sheet_bg = 0x7f0700fb;
    public static int speed_sign_bg = 0x7f0700fc;
    private drawable() {}
  }

  public static final class id {
    public static int alertCard = 0x7f080044;
    public static int alertDetail = 0x7f080045;
    public static int alertDistance = 0x7f080046;
    public static int alertTitle = 0x7f080047;
    public static int btnAhead = 0x7f08005b;
    public static int btnClearSearch = 0x7f08005c;
    public static int btnDirection = 0x7f08005d;
    public static int btnEndNav = 0x7f08005e;
    public static int btnMute = 0x7f08005f;
    public static int btnNavReport = 0x7f080060;
    public static int btnProfile = 0x7f080061;
    public static int btnRecenter = 0x7f080062;
    public static int btnReport = 0x7f080063;
    public static int btnSatellite = 0x7f080064;
    public static int btnTraffic = 0x7f080065;
    public static int chips = 0x7f080071;
    public static int fabColumn = 0x7f0800af;
    public static int laneRow = 0x7f0800de;
    public static int limitSign = 0x7f0800e3;
    public static int limitValue = 0x7f0800e4;
    public static int mapView = 0x7f0800eb;
    public static int navArrow = 0x7f080126;
    public static int navBanner = 0x7f080127;
    public static int navBottom = 0x7f080128;
    public static int navDistance = 0x7f080129;
    public static int navEta = 0x7f08012a;
    public static int navExit = 0x7f08012b;
    public static int navHos = 0x7f08012c;
    public static int navInstruction = 0x7f08012d;
    public static int navRemaining = 0x7f08012e;
    public static int navSign = 0x7f08012f;
    public static int navSpeed = 0x7f080130;
    public static int navTop = 0x7f080131;
    public static int searchBar = 0x7f080178;
    public static int sheet = 0x7f080186;
    public static int sheetContent = 0x7f080187;
    public static int sheetScroll = 0x7f080188;
    public static int statusText = 0x7f0801a5;
    public static int topBar = 0x7f0801ce;
    private id() {}
  }

  public static final class layout {
    public static int activity_main = 0x7f0b001c;
    private layout() {}
  }

  public static final class string {
    public static int app_name = 0x7f0e001c;
    public static int truck_profile = 0x7f0e00ae;
    public static int where_to = 0x7f0e00af;
    private string() {}
  }

  public static final class style {
    public static int BigButton = 0x7f0f011f;
    public static int MapFab = 0x7f0f0123;
    public static int Theme_SolmeTix = 0x7f0f0229;
    private style() {}
  }
}
