package com.ixrerix.widget;

public final class R {

    private R() {
    }

    public static final class styleable {
        public static final int Theme_dropDownSpinnerStyle = 0;
        public static final int Theme_spinnerStyle = 1;
        public static final int[] Theme = {R.attr.dropDownSpinnerStyle, R.attr.spinnerStyle};

        private styleable() {
        }
    }

    public static final class style {
        public static final int Theme = 2131624191;
        public static final int Theme_Holo = 2131624213;
        public static final int Theme_Holo_Light = 2131624214;
        public static final int Widget = 2131624222;
        public static final int Widget_Holo_Light_Spinner = 2131624297;
        public static final int Widget_Holo_Light_Spinner_DropDown = 2131624298;
        public static final int Widget_Holo_Spinner = 2131624299;
        public static final int Widget_Holo_Spinner_DropDown = 2131624300;
        public static final int Widget_Spinner = 2131624301;
        public static final int Widget_Spinner_DropDown = 2131624302;

        private style() {
        }
    }

    public static final class drawable {
        public static final int list_focused_holo = 2131099751;
        public static final int list_longpressed_holo = 2131099752;
        public static final int list_pressed_holo_dark = 2131099753;
        public static final int list_pressed_holo_light = 2131099754;
        public static final int list_selector_background = 2131099755;
        public static final int list_selector_background_disabled = 2131099756;
        public static final int list_selector_background_disabled_light = 2131099757;
        public static final int list_selector_background_focus = 2131099758;
        public static final int list_selector_background_focused_light = 2131099759;
        public static final int list_selector_background_light = 2131099760;
        public static final int list_selector_background_longpress = 2131099761;
        public static final int list_selector_background_longpress_light = 2131099762;
        public static final int list_selector_background_pressed = 2131099763;
        public static final int list_selector_background_pressed_light = 2131099764;
        public static final int list_selector_background_transition = 2131099765;
        public static final int list_selector_background_transition_holo_dark = 2131099766;
        public static final int list_selector_background_transition_holo_light = 2131099767;
        public static final int list_selector_background_transition_light = 2131099768;
        public static final int list_selector_disabled_holo_dark = 2131099769;
        public static final int list_selector_disabled_holo_light = 2131099770;
        public static final int list_selector_holo_dark = 2131099771;
        public static final int list_selector_holo_light = 2131099772;
        public static final int spinner_ab_default_holo_dark = 2131099787;
        public static final int spinner_ab_default_holo_light = 2131099788;
        public static final int spinner_ab_disabled_holo_dark = 2131099789;
        public static final int spinner_ab_disabled_holo_light = 2131099790;
        public static final int spinner_ab_focused_holo_dark = 2131099791;
        public static final int spinner_ab_focused_holo_light = 2131099792;
        public static final int spinner_ab_holo_dark = 2131099793;
        public static final int spinner_ab_holo_light = 2131099794;
        public static final int spinner_ab_pressed_holo_dark = 2131099795;
        public static final int spinner_ab_pressed_holo_light = 2131099796;
        public static final int spinner_background = 2131099797;
        public static final int spinner_background_holo_dark = 2131099798;
        public static final int spinner_background_holo_light = 2131099799;
        public static final int spinner_default_holo_dark = 2131099800;
        public static final int spinner_default_holo_light = 2131099801;
        public static final int spinner_disabled_holo_dark = 2131099802;
        public static final int spinner_disabled_holo_light = 2131099803;
        public static final int spinner_dropdown_background = 2131099804;
        public static final int spinner_dropdown_background_down = 2131099805;
        public static final int spinner_dropdown_background_up = 2131099806;
        public static final int spinner_focused_holo_dark = 2131099807;
        public static final int spinner_focused_holo_light = 2131099808;
        public static final int spinner_normal = 2131099809;
        public static final int spinner_press = 2131099810;
        public static final int spinner_pressed_holo_dark = 2131099811;
        public static final int spinner_pressed_holo_light = 2131099812;
        public static final int spinner_select = 2131099813;

        private drawable() {
        }
    }

    public static final class attr {
        public static final int dropDownSpinnerStyle = 2130837670;
        public static final int spinnerStyle = 2130837818;

        private attr() {
        }
    }
}
