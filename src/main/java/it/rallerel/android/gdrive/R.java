package it.rallerel.android.gdrive;

public final class R {
    public static final class array {
        public static final int fontSize=0x7f050002;
        public static final int fontSizeValues=0x7f050003;
        public static final int updateInterval=0x7f050000;
        public static final int updateIntervalValues=0x7f050001;
    }
    public static final class attr {
    }
    public static final class dimen {
        public static final int widget_margin=0x7f060000;
    }
    public static final class drawable {
        public static final int drive_widget_icon_128x128=0x7f020000;
        public static final int ic_launcher=0x7f020001;
        public static final int widget_preview=0x7f020002;
    }
    public static final class id {
        public static final int adView=0x7f080000;
        public static final int button2=0x7f080002;
        public static final int buttonOpenDrive=0x7f080003;
        public static final int button_configurazione=0x7f08000f;
        public static final int linearLayout1=0x7f080001;
        public static final int linearLayout2=0x7f080005;
        public static final int linearLayout2b=0x7f080006;
        public static final int linearLayout3=0x7f08000a;
        public static final int mega_campo1=0x7f080010;
        public static final int mmadview=0x7f08000e;
        public static final int mobFoxView=0x7f08000d;
        public static final int salva_button=0x7f080004;
        public static final int textViewAnno=0x7f08000b;
        public static final int textViewFree=0x7f080007;
        public static final int textViewOra=0x7f08000c;
        public static final int textViewTotal=0x7f080008;
        public static final int textViewTrash=0x7f080009;
    }
    public static final class layout {
        public static final int config=0x7f030000;
        public static final int main=0x7f030001;
        public static final int widget_internet_mega=0x7f030002;
    }
    public static final class string {
        public static final int app_name=0x7f070001;
        public static final int hello=0x7f070000;
    }
    public static final class xml {
        public static final int preferences=0x7f040000;
        public static final int widget_internet_provider_mega=0x7f040001;
    }
}
