package androidx.cardview;

public final class R {
  private R() {}

  public static final class attr {
    public static final int cardBackgroundColor;
    public static final int cardCornerRadius;
    public static final int cardElevation;
    public static final int cardMaxElevation;
    public static final int cardPreventCornerOverlap;
    public static final int cardUseCompatPadding;
    public static final int cardViewStyle;
    public static final int contentPadding;
    public static final int contentPaddingBottom;
    public static final int contentPaddingLeft;
    public static final int contentPaddingRight;
    public static final int contentPaddingTop;

    static {
      cardBackgroundColor = 2130968711;
      cardCornerRadius = 2130968712;
      cardElevation = 2130968713;
      cardMaxElevation = 2130968715;
      cardPreventCornerOverlap = 2130968716;
      cardUseCompatPadding = 2130968717;
      cardViewStyle = 2130968718;
      contentPadding = 2130968853;
      contentPaddingBottom = 2130968854;
      contentPaddingLeft = 2130968856;
      contentPaddingRight = 2130968857;
      contentPaddingTop = 2130968859;
    }

    private attr() {}
  }

  public static final class color {
    public static final int cardview_dark_background;
    public static final int cardview_light_background;
    public static final int cardview_shadow_end_color;
    public static final int cardview_shadow_start_color;

    static {
      cardview_dark_background = 2131099698;
      cardview_light_background = 2131099699;
      cardview_shadow_end_color = 2131099700;
      cardview_shadow_start_color = 2131099701;
    }

    private color() {}
  }

  public static final class dimen {
    public static final int cardview_compat_inset_shadow;
    public static final int cardview_default_elevation;
    public static final int cardview_default_radius;

    static {
      cardview_compat_inset_shadow = 2131165269;
      cardview_default_elevation = 2131165270;
      cardview_default_radius = 2131165271;
    }

    private dimen() {}
  }

  public static final class style {
    public static final int Base_CardView;
    public static final int CardView;
    public static final int CardView_Dark;
    public static final int CardView_Light;

    static {
      Base_CardView = 2131820562;
      CardView = 2131820822;
      CardView_Dark = 2131820823;
      CardView_Light = 2131820824;
    }

    private style() {}
  }

  public static final class styleable {
    public static final int CardView_android_minHeight = 1;

    public static final int CardView_android_minWidth = 0;

    public static final int CardView_cardBackgroundColor = 2;

    public static final int CardView_cardCornerRadius = 3;

    public static final int CardView_cardElevation = 4;

    public static final int CardView_cardMaxElevation = 5;

    public static final int CardView_cardPreventCornerOverlap = 6;

    public static final int CardView_cardUseCompatPadding = 7;

    public static final int CardView_contentPadding = 8;

    public static final int CardView_contentPaddingBottom = 9;

    public static final int CardView_contentPaddingLeft = 10;

    public static final int CardView_contentPaddingRight = 11;

    public static final int CardView_contentPaddingTop = 12;

    public static final int[] CardView = new int[] {
      16843071, 16843072, 2130968711, 2130968712, 2130968713, 2130968715, 2130968716, 2130968717, 2130968853, 2130968854, 2130968856, 2130968857, 2130968859
    };

    private styleable() {}
  }
}
