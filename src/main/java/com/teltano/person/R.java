package com.teltano.person;

public final class R {
    private R() {}

    public static final class string {
        public static final int app_name=2131624001;
        public static final int music_game_title_1=2131624380;
        public static final int music_game_title_2=2131624381;
        public static final int music_game_title_3=2131624382;
        public static final int title_game1=2131624622;
        public static final int title_game10=2131624623;
        public static final int title_game11=2131624624;
        public static final int title_game12=2131624625;
        public static final int title_game13=2131624626;
        public static final int title_game14=2131624627;
        public static final int title_game15=2131624628;
        public static final int title_game17=2131624629;
        public static final int title_game2=2131624630;
        public static final int title_game3=2131624631;
        public static final int title_game30=2131624632;
        public static final int title_game4=2131624633;
        public static final int title_game5=2131624634;
        public static final int title_game6=2131624635;
        public static final int title_game7=2131624636;
        public static final int title_game8=2131624637;
        public static final int title_game9=2131624638;
        public static final int title_game_calculus=2131624639;
        public static final int title_game_colorform=2131624640;
        public static final int title_game_cook=2131624641;
        public static final int title_game_pong=2131624642;
        public static final int title_game_sequence=2131624643;
        public static final int title_game_sudoku=2131624644;
        public static final int title_invisible=2131624645;

        private string() {}
    }
}
