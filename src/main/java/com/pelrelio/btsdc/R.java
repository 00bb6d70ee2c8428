package com.pelrelio.btsdc;

public final class R {
    public static final class array {
        public static final int button_9_functions=0x7f060000;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int app_icon=0x7f020000;
        public static final int batt_1=0x7f020001;
        public static final int batt_2=0x7f020002;
        public static final int batt_3=0x7f020003;
        public static final int batt_4=0x7f020004;
        public static final int batt_5=0x7f020005;
        public static final int batt_empty=0x7f020006;
        public static final int batt_full=0x7f020007;
        public static final int contact_picture=0x7f020008;
        public static final int find_phone=0x7f020009;
        public static final int ic_menu_friendslist=0x7f02000a;
        public static final int ic_menu_info_details=0x7f02000b;
        public static final int ic_menu_preferences=0x7f02000c;
        public static final int key_1=0x7f02000d;
        public static final int key_2=0x7f02000e;
        public static final int key_3=0x7f02000f;
        public static final int key_4=0x7f020010;
        public static final int key_5=0x7f020011;
        public static final int key_6=0x7f020012;
        public static final int key_7=0x7f020013;
        public static final int key_8=0x7f020014;
        public static final int key_9=0x7f020015;
        public static final int more=0x7f020016;
        public static final int pm_product=0x7f020017;
        public static final int pm_screen1=0x7f020018;
        public static final int pm_screen2=0x7f020019;
        public static final int pm_screen3=0x7f02001a;
        public static final int pm_screen4=0x7f02001b;
        public static final int pm_sd1_in_car1=0x7f02001c;
        public static final int pm_sd1_in_car2=0x7f02001d;
    }
    public static final class id {
        public static final int btn_StopRing=0x7f080009;
        public static final int checkBox=0x7f080002;
        public static final int contact_name=0x7f080004;
        public static final int contact_photo=0x7f080003;
        public static final int data_content=0x7f080006;
        public static final int data_type_label=0x7f080005;
        public static final int editor=0x7f08000a;
        public static final int icon=0x7f080007;
        public static final int menu_About=0x7f080012;
        public static final int menu_Call=0x7f08000d;
        public static final int menu_Delete=0x7f08000f;
        public static final int menu_EmergencyList=0x7f080010;
        public static final int menu_Replace=0x7f08000e;
        public static final int menu_Settings=0x7f080011;
        public static final int phone_type=0x7f08000c;
        public static final int speed_dial_grid=0x7f08000b;
        public static final int summary=0x7f080001;
        public static final int title=0x7f080000;
        public static final int tv_IamHere=0x7f080008;
    }
    public static final class layout {
        public static final int battery_icon=0x7f030000;
        public static final int checkboxpreference_max_volume=0x7f030001;
        public static final int contact_detail=0x7f030002;
        public static final int editpreference_edit_message=0x7f030003;
        public static final int emergency_contacts=0x7f030004;
        public static final int find_phone=0x7f030005;
        public static final int message_editor=0x7f030006;
        public static final int pick_data_item=0x7f030007;
        public static final int speed_dial_grid=0x7f030008;
        public static final int speed_dial_item=0x7f030009;
        public static final int welcome=0x7f03000a;
    }
    public static final class menu {
        public static final int contact_action=0x7f070000;
        public static final int speed_dial=0x7f070001;
    }
    public static final class string {
        public static final int about=0x7f050004;
        public static final int activate_speakerphone=0x7f050010;
        public static final int add=0x7f05000d;
        public static final int app_name=0x7f050000;
        public static final int battery_level=0x7f050012;
        public static final int button_9_function=0x7f050013;
        public static final int call=0x7f050002;
        public static final int coordinate_format=0x7f050019;
        public static final int default_emergency_message=0x7f050018;
        public static final int delete=0x7f050003;
        public static final int edit_message=0x7f050017;
        public static final int edit_message_summary=0x7f050016;
        public static final int emergency_contacts=0x7f050005;
        public static final int emergency_phone_call=0x7f05000b;
        public static final int emergency_text_message=0x7f05000c;
        public static final int find_phone=0x7f050008;
        public static final int install=0x7f05000e;
        public static final int max_volume_summary=0x7f050014;
        public static final int msg_about=0x7f05001b;
        public static final int msg_find_phone=0x7f050009;
        public static final int msg_install=0x7f05000f;
        public static final int pm_msg1=0x7f05001d;
        public static final int pm_msg2=0x7f05001e;
        public static final int pm_msg2_1=0x7f05001f;
        public static final int pm_msg3=0x7f050020;
        public static final int pm_msg3_1=0x7f050021;
        public static final int pm_msg3_2=0x7f050022;
        public static final int pm_msg3_3=0x7f050023;
        public static final int pm_msg3_ps=0x7f050024;
        public static final int pm_msg4=0x7f050025;
        public static final int pm_msg4_1=0x7f050026;
        public static final int pm_msg4_2=0x7f050027;
        public static final int pm_msg4_3=0x7f050028;
        public static final int pm_msg4_4=0x7f050029;
        public static final int pm_msg5=0x7f05002a;
        public static final int pm_msg5_1=0x7f05002b;
        public static final int pm_msg5_2=0x7f05002c;
        public static final int pm_msg5_3=0x7f05002d;
        public static final int preferences=0x7f050006;
        public static final int replace=0x7f050001;
        public static final int say_name=0x7f050011;
        public static final int service_name=0x7f05001c;
        public static final int speed_dial=0x7f050007;
        public static final int speeddial_and_answering_summary=0x7f050015;
        public static final int stop=0x7f05000a;
        public static final int welcome=0x7f05001a;
    }
    public static final class xml {
        public static final int preferences=0x7f040000;
    }
}
