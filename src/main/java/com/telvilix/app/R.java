package com.telvilix.app;

public final class R {

    public static final class anim {
        public static int rotate_slow = 2130772012;

        private anim() {
        }
    }

    public static final class color {
        public static int accent = 2131034137;
        public static int accent_light = 2131034138;
        public static int bg = 2131034147;
        public static int border = 2131034148;
        public static int brown = 2131034155;
        public static int brown_light = 2131034156;
        public static int card = 2131034161;
        public static int cat_hongge_bg = 2131034166;
        public static int cat_hongge_icon = 2131034167;
        public static int cat_hongge_number = 2131034168;
        public static int cat_hongge_title = 2131034169;
        public static int cat_huaijiu_bg = 2131034170;
        public static int cat_huaijiu_icon = 2131034171;
        public static int cat_huaijiu_number = 2131034172;
        public static int cat_huaijiu_title = 2131034173;
        public static int cat_minge_bg = 2131034174;
        public static int cat_minge_icon = 2131034175;
        public static int cat_minge_number = 2131034176;
        public static int cat_minge_title = 2131034177;
        public static int cat_xiqu_bg = 2131034178;
        public static int cat_xiqu_icon = 2131034179;
        public static int cat_xiqu_number = 2131034180;
        public static int cat_xiqu_title = 2131034181;
        public static int cream = 2131034182;
        public static int cream_dark = 2131034183;
        public static int ic_launcher_background = 2131034232;
        public static int list_item_bg = 2131034233;
        public static int muted = 2131034888;
        public static int primary = 2131034892;
        public static int primary_deep = 2131034895;
        public static int primary_light = 2131034896;
        public static int primary_light_bg = 2131034897;
        public static int search_bg = 2131034906;
        public static int surface = 2131034911;
        public static int text_muted = 2131034918;
        public static int text_primary = 2131034919;
        public static int text_secondary = 2131034920;

        private color() {
        }
    }

    public static final class dimen {
        public static int album_banner_height = 2131099729;
        public static int album_cover_size = 2131099730;
        public static int button_height_large = 2131099732;
        public static int button_radius = 2131099733;
        public static int card_padding = 2131099734;
        public static int card_padding_small = 2131099735;
        public static int card_radius_cover = 2131099736;
        public static int card_radius_large = 2131099737;
        public static int card_radius_medium = 2131099738;
        public static int card_radius_small = 2131099739;
        public static int category_icon_size = 2131099743;
        public static int chip_radius = 2131099744;
        public static int control_secondary_size = 2131099753;
        public static int control_small_size = 2131099754;
        public static int cover_large_size = 2131099755;
        public static int featured_cover_size = 2131099810;
        public static int grid_spacing = 2131099811;
        public static int header_padding_top = 2131099812;
        public static int list_item_padding = 2131099823;
        public static int min_touch_target = 2131100249;
        public static int page_horizontal_margin = 2131100463;
        public static int play_button_size = 2131100464;
        public static int section_spacing = 2131100465;
        public static int text_album_subtitle = 2131100466;
        public static int text_auxiliary = 2131100467;
        public static int text_base = 2131100468;
        public static int text_body = 2131100469;
        public static int text_brand = 2131100470;
        public static int text_card_title = 2131100471;
        public static int text_category_count = 2131100472;
        public static int text_display = 2131100473;
        public static int text_h1 = 2131100474;
        public static int text_h2 = 2131100475;
        public static int text_h3 = 2131100476;
        public static int text_lyric_current = 2131100477;
        public static int text_number = 2131100478;
        public static int text_small = 2131100479;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int bg_badge_glass = 2131165305;
        public static int bg_card = 2131165306;
        public static int bg_header_gradient = 2131165307;
        public static int bg_header_logo_holder = 2131165308;
        public static int bg_icon_button = 2131165309;
        public static int bg_play_button = 2131165310;
        public static int bg_primary_button = 2131165311;
        public static int bg_primary_soft = 2131165312;
        public static int bg_secondary_button = 2131165313;
        public static int bg_song_item = 2131165314;
        public static int bg_viny_center = 2131165315;
        public static int bg_viny_disc = 2131165316;
        public static int ic_back = 2131165331;
        public static int ic_chevron_right = 2131165338;
        public static int ic_close = 2131165341;
        public static int ic_disc = 2131165342;
        public static int ic_film = 2131165343;
        public static int ic_list = 2131165345;
        public static int ic_loop = 2131165346;
        public static int ic_menu = 2131165350;
        public static int ic_mic = 2131165351;
        public static int ic_music_note = 2131165356;
        public static int ic_next = 2131165357;
        public static int ic_pause = 2131165358;
        public static int ic_play = 2131165359;
        public static int ic_previous = 2131165360;
        public static int ic_star = 2131165362;
        public static int img_logo_brand = 2131165363;
        public static int seekbar_progress = 2131165437;
        public static int seekbar_thumb = 2131165438;

        private drawable() {
        }
    }

    public static final class id {
        public static int albumBanner = 2131230792;
        public static int albumCard = 2131230793;
        public static int albumCover = 2131230794;
        public static int albumCoverText1 = 2131230795;
        public static int albumCoverText2 = 2131230796;
        public static int albumDesc = 2131230797;
        public static int albumItem = 2131230798;
        public static int albumSubtitle = 2131230799;
        public static int albumTitle = 2131230800;
        public static int bannerCount = 2131230817;
        public static int bannerDesc = 2131230818;
        public static int bannerIcon = 2131230819;
        public static int bannerTitle = 2131230820;
        public static int btnBack = 2131230832;
        public static int btnNext = 2131230833;
        public static int btnPlayAll = 2131230834;
        public static int btnPlayPause = 2131230835;
        public static int btnPlaylist = 2131230836;
        public static int btnPrevious = 2131230837;
        public static int btnViewAll = 2131230838;
        public static int cardCover = 2131230844;
        public static int cardCoverBadge = 2131230845;
        public static int cardCoverTitle = 2131230846;
        public static int cardIcon = 2131230847;
        public static int cardSubtitle = 2131230848;
        public static int cardTitle = 2131230849;
        public static int controls = 2131230877;
        public static int lyricsContainer = 2131230992;
        public static int navBar = 2131231055;
        public static int pageTitle = 2131231095;
        public static int progressUpdate = 2131231111;
        public static int recyclerAlbums = 2131231117;
        public static int recyclerLyrics = 2131231118;
        public static int recyclerRecommended = 2131231119;
        public static int recyclerSongs = 2131231120;
        public static int seekBar = 2131231149;
        public static int songItem = 2131231167;
        public static int statusSpacer = 2131231187;
        public static int timeRow = 2131231225;
        public static int tvAppVersion = 2131231244;
        public static int tvCatalogStatus = 2131231245;
        public static int tvCurrentTime = 2131231246;
        public static int tvLyricEmpty = 2131231247;
        public static int tvLyricText = 2131231248;
        public static int tvNumber = 2131231249;
        public static int tvSongArtist = 2131231250;
        public static int tvSongTitle = 2131231251;
        public static int tvSplashVersion = 2131231252;
        public static int tvTotalTime = 2131231253;
        public static int tvUpdateMessage = 2131231254;
        public static int tvUpdateProgress = 2131231255;
        public static int tvUpdateTitle = 2131231256;
        public static int vinyCenter = 2131231269;
        public static int vinyContainer = 2131231270;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_album_list = 2131427356;
        public static int activity_main = 2131427357;
        public static int activity_music_list = 2131427358;
        public static int activity_player = 2131427359;
        public static int activity_splash = 2131427360;
        public static int dialog_update = 2131427377;
        public static int item_album = 2131427380;
        public static int item_album_card = 2131427381;
        public static int item_lyric = 2131427382;
        public static int item_song = 2131427383;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;

        private mipmap() {
        }
    }

    public static final class string {
        public static int album_song_count = 2131689499;
        public static int all_categories = 2131689500;
        public static int app_name = 2131689502;
        public static int brand_name = 2131689510;
        public static int brand_slogan = 2131689511;
        public static int listen_now = 2131689531;
        public static int load_failed = 2131689532;
        public static int loading_catalog = 2131689533;
        public static int lyric_empty = 2131689534;
        public static int notif_channel_desc = 2131689635;
        public static int notif_channel_name = 2131689636;
        public static int notif_exit = 2131689637;
        public static int notif_pause = 2131689638;
        public static int notif_play = 2131689639;
        public static int notif_playing = 2131689640;
        public static int now_playing = 2131689641;
        public static int play_all = 2131689647;
        public static int retry = 2131689648;
        public static int song_count_format = 2131689655;
        public static int song_count_suffix = 2131689656;
        public static int splash_subtitle = 2131689657;
        public static int splash_version_format = 2131689658;
        public static int today_recommend = 2131689660;
        public static int version_format = 2131689661;
        public static int version_loading = 2131689662;
        public static int view_all = 2131689663;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_Youting = 2131755641;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 2131886080;
        public static int network_security_config = 2131886081;

        private xml() {
        }
    }

    private R() {
    }
}
