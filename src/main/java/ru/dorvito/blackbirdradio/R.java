package ru.dorvito.blackbirdradio;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int black=0x7f040000;
        public static final int gray=0x7f040002;
        public static final int white=0x7f040001;
    }
    public static final class drawable {
        public static final int bg=0x7f020000;
        public static final int btn_pause=0x7f020001;
        public static final int btn_play=0x7f020002;
        public static final int ic_launcher=0x7f020003;
        public static final int my_seekbar=0x7f020004;
        public static final int my_seekbar_thumb=0x7f020005;
        public static final int my_spinner=0x7f020006;
        public static final int pb_bg=0x7f020007;
        public static final int rb_checked=0x7f020008;
        public static final int rb_selector=0x7f020009;
        public static final int rb_unchecked=0x7f02000a;
    }
    public static final class id {
        public static final int LinearLayout1=0x7f070000;
        public static final int LinearLayout2=0x7f070003;
        public static final int RadioGroup1=0x7f070006;
        public static final int imageView1=0x7f070002;
        public static final int linearLayout1=0x7f070001;
        public static final int playButton=0x7f070009;
        public static final int progressBar1=0x7f07000a;
        public static final int radio0=0x7f070007;
        public static final int radio1=0x7f070008;
        public static final int seekBar1=0x7f07000b;
        public static final int textView1=0x7f070004;
        public static final int textView2=0x7f070005;
    }
    public static final class layout {
        public static final int main=0x7f030000;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
        public static final int bitrate0=0x7f050002;
        public static final int bitrate1=0x7f050003;
        public static final int slogan=0x7f050001;
        public static final int stream_url_128=0x7f050004;
        public static final int stream_url_64=0x7f050005;
        public static final int title_url=0x7f050006;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f060000;
        public static final int AppTheme=0x7f060001;
        public static final int AppThemeNoTitle=0x7f060002;
        public static final int MySeekBar=0x7f060003;
        public static final int Text=0x7f060004;
    }
}
