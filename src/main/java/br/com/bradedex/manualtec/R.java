package br.com.bradedex.manualtec;

public final class R {
    public static final class color {
        public static final int button_position_ok_background=0x7f050007;
        public static final int button_position_ok_pressed=0x7f050008;
        public static final int codigo_green=0x7f050000;
        public static final int codigo_red=0x7f050001;
        public static final int header_background=0x7f050009;
        public static final int hover=0x7f050003;
        public static final int leituras_blue=0x7f050002;
        public static final int row_background_1=0x7f050004;
        public static final int row_background_2=0x7f050005;
        public static final int row_pressed=0x7f050006;
        public static final int terminal_black=0x7f05000c;
        public static final int terminal_green=0x7f05000a;
        public static final int terminal_yellow=0x7f05000b;
    }
    public static final class dimen {
        public static final int a110dp=0x7f060016;
        public static final int a90dp=0x7f060017;
        public static final int a_80d_paa=0x7f060015;
        public static final int activity_horizontal_margin=0x7f060000;
        public static final int activity_vertical_margin=0x7f060001;
        public static final int arrow_max_height=0x7f06000c;
        public static final int border=0x7f060007;
        public static final int imag_max_height=0x7f060009;
        public static final int item_padding=0x7f060008;
        public static final int listview_escolhas=0x7f060005;
        public static final int margin_10dp=0x7f06001f;
        public static final int margin_5dp=0x7f06001e;
        public static final int max_40dp_height=0x7f06000d;
        public static final int max_width_img_title_right=0x7f060018;
        public static final int montadora_padding=0x7f060006;
        public static final int montadora_title=0x7f060003;
        public static final int motor_title=0x7f060004;
        public static final int padding_20dp=0x7f060011;
        public static final int padding_25dp=0x7f06001d;
        public static final int padding_dp=0x7f06000b;
        public static final int padding_right_10dp=0x7f06000f;
        public static final int posicao_title=0x7f060010;
        public static final int sizeListViewCodigo=0x7f060002;
        public static final int sizeListViewItem=0x7f060021;
        public static final int text_32sp=0x7f060019;
        public static final int text_height=0x7f06000e;
        public static final int tps_subtitle=0x7f06000a;
        public static final int txt_20sp=0x7f060012;
        public static final int txt_24sp=0x7f060013;
        public static final int txt_28sp=0x7f060014;
        public static final int txt_36sp=0x7f06001a;
        public static final int txt_40sp=0x7f06001b;
        public static final int txt_42sp=0x7f06001c;
        public static final int txt_size_header=0x7f060020;
    }
    public static final class drawable {
        public static final int fechar=0x7f020016;
        public static final int ic_arrow_left_bold=0x7f020021;
        public static final int ic_arrow_left_bold_circle=0x7f020023;
        public static final int ic_arrow_right_bold=0x7f020024;
        public static final int ic_chevron_double_left=0x7f020039;
        public static final int ic_chevron_double_right=0x7f02003a;
        public static final int ic_exit_to_app=0x7f02003f;
        public static final int seta_dir=0x7f020063;
        public static final int seta_esq=0x7f020064;
    }

    public static final class id {
        public static final int LinearLayout1=0x7f0b0000;
        public static final int compListView=0x7f0b00a6;
        public static final int labeComponente=0x7f0b00c3;
        public static final int labeID=0x7f0b00a4;
        public static final int labeName=0x7f0b00a3;
        public static final int nav_manualtec_back=0x7f0b0130;
        public static final int nav_manualtec_next=0x7f0b0131;
        public static final int search_view=0x7f0b00a5;
        public static final int wv_navegador=0x7f0b00c4;
    }
    public static final class layout {
        public static final int linha=0x7f030032;
        public static final int lista=0x7f030033;
        public static final int spinner_item=0x7f030049;
        public static final int tela_navegador=0x7f03004a;
    }
    public static final class menu {
        public static final int activity_nav_manualtec=0x7f0a0008;
    }
    
    public static final class string {
        public static final int app_name=0x7f070000;
        public static final int back=0x7f070003;
        public static final int next=0x7f070004;
        public static final int none=0x7f070009;
        public static final int pesquisar=0x7f07000a;
        public static final int str000=0x7f070006;
        public static final int strFechar=0x7f07000b;
        public static final int strFimLista=0x7f07000c;
        public static final int strInicioLista=0x7f07000d;
        public static final int strItem=0x7f07000e;
        public static final int strItemText=0x7f070007;
        public static final int strManualtec=0x7f070008;
        public static final int title_lista=0x7f070002;
        public static final int title_tela_navegador=0x7f070001;
        public static final int bradedex=0x7f070005;
       
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f080000;
        public static final int AppTheme=0x7f080001;
    }
}
