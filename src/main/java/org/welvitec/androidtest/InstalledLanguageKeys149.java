/*
 * Holds two fixed lookup tables that are filled once when the class is first initialized and
 * cannot be changed afterwards. STOCK maps integer ids to string keys, and MENU maps dialog
 * control keys to English label text. Both tables are built in the static block as local
 * LinkedHashMaps, so iteration follows the order the entries are written in. Each one is then
 * published only through an unmodifiable view. There is no other state and no method, so callers
 * simply read the two fields; no setup call is needed.
 */
package org.welvitec.androidtest;

/**
 * The class is final and its only constructor is private, so it can be neither subclassed nor
 * instantiated; it exists only as a holder for the two static fields.
 */
final class InstalledLanguageKeys149 {
    /**
     * Read-only map from integer id to key string; only the entries written in the static block
     * exist. Lookups go through Map.get(Object), so an int argument is autoboxed to Integer and
     * matches, while a Long or Short with the same numeric value does not equal the Integer key
     * and returns null.
     */
    static final java.util.Map<Integer, String> STOCK;
    /**
     * Read-only map from a control key of the form prefix-number to its label text. Many different
     * keys share the same label, so the map cannot be reversed into label-to-key without losing
     * entries.
     */
    static final java.util.Map<String, String> MENU;

    static {
        // The map is local and is assigned to STOCK only after every put has run, so no reader can
        // see it half filled. This is backed by the JVM rule that class initialization completes
        // before another thread uses the static fields.
        java.util.Map<Integer, String> stock = new java.util.LinkedHashMap<>();
        // The ids are written out of numeric order, starting at 830 and 831 and then going back to
        // 826, and LinkedHashMap keeps that order. Code that iterates STOCK and needs ascending
        // ids must sort them itself.
        stock.put(830, "str_detector_lbl");
        stock.put(831, "str_hallucination_lbl");
        stock.put(826, "str_parasite_lbl");
        stock.put(827, "str_disabled_lbl");
        // The -1 and -2 suffixes are part of the value strings, so each of these three entries is
        // a separate value even though they share a stem with the entry for 827.
        stock.put(828, "str_disabled_lbl-1");
        stock.put(829, "str_disabled_lbl-2");
        stock.put(1298, "str_myopia_lbl");
        stock.put(1299, "str_crunchy_damage");
        // Ids are sparse: this run jumps from 1299 back to 570 and 571, then resumes at 228. An id
        // outside the written set gives null from get rather than a default, so callers have to
        // handle a missing entry.
        stock.put(570, "str_hero_bc_rank");
        stock.put(571, "str_gantrithor_rank");
        stock.put(228, "str_marine_gun");
        stock.put(229, "str_raynor_marine_gun");
        stock.put(230, "str_ghost_gun");
        stock.put(231, "str_kerrigan_ghost_gun");
        stock.put(232, "str_vulture_grenade");
        stock.put(233, "str_raynor_vulture_grenade");
        stock.put(234, "str_goliath_gun");
        stock.put(235, "str_goliath_missile");
        stock.put(236, "str_schezar_goliath_gun");
        stock.put(237, "str_schezar_goliath_missile");
        stock.put(238, "str_tank_cannon");
        stock.put(239, "str_duke_tank_cannon");
        stock.put(240, "str_scv_gun");
        stock.put(241, "str_scv_weld");
        stock.put(242, "str_wraith_missile");
        stock.put(243, "str_wraith_laser");
        stock.put(244, "str_kazanski_wraith_missile");
        stock.put(245, "str_kazanski_wraith_laser");
        stock.put(246, "str_cruiser_gnd");
        stock.put(247, "str_cruiser_air");
        stock.put(248, "str_norad_cruiser_gnd");
        stock.put(249, "str_norad_cruiser_air");
        stock.put(250, "str_hyperion_cruiser_gnd");
        stock.put(251, "str_hyperion_cruiser_air");
        stock.put(252, "str_firebat_flame");
        stock.put(253, "str_montag_firebat_flame");
        stock.put(254, "str_siege_cannon");
        stock.put(255, "str_duke_siege_cannon");
        stock.put(256, "str_turret_missile");
        stock.put(257, "str_nuke");
        stock.put(258, "str_emp_shockwave");
        stock.put(259, "str_zergling_melee");
        stock.put(260, "str_d_o_zergling_melee");
        stock.put(261, "str_infkerr_melee");
        stock.put(262, "str_hydra_spine");
        stock.put(263, "str_hunter_hydra_spine");
        stock.put(264, "str_ultra_melee");
        stock.put(265, "str_torrasque_ultra_melee");
        stock.put(266, "str_brood_spore");
        stock.put(267, "str_drone_spine");
        stock.put(268, "str_mutalisk_acid");
        stock.put(269, "str_kukulza_mutalisk_acid");
        stock.put(270, "str_guardian_spine");
        stock.put(271, "str_kukulza_guardian_spine");
        stock.put(272, "str_queen_spore");
        stock.put(273, "str_matriarch_queen_spore");
        stock.put(274, "str_defiler_acid");
        stock.put(275, "str_u_o_defiler_acid");
        stock.put(276, "str_avenger_spine");
        stock.put(277, "str_scolony_spore");
        stock.put(278, "str_lurker_tentacle");
        stock.put(279, "str_infested_sap");
        stock.put(280, "str_probe_gun");
        stock.put(281, "str_zealot_melee");
        stock.put(282, "str_fenix_zealot_melee");
        stock.put(283, "str_dtemplar_melee");
        stock.put(284, "str_zeratul_melee");
        stock.put(285, "str_dragoon_cannon");
        stock.put(286, "str_fenix_dragoon_cannon");
        stock.put(287, "str_templar_gun");
        stock.put(288, "str_tassadar_templar_gun");
        stock.put(289, "str_archon_psi");
        stock.put(290, "str_tz_archon_psi");
        // Id 291 is not present between 290 and 292. For example, STOCK.get(290) returns
        // "str_tz_archon_psi", STOCK.get(292) returns "str_scout_gun", and STOCK.get(291) returns
        // null.
        stock.put(292, "str_scout_gun");
        stock.put(293, "str_scout_missile");
        stock.put(294, "str_mojo_scout_gun");
        stock.put(295, "str_mojo_scout_missile");
        stock.put(296, "str_arbiter_cannon");
        stock.put(297, "str_danimoth_arbiter_cannon");
        stock.put(298, "str_fighter_gun");
        stock.put(299, "str_photon_gun_gnd");
        stock.put(300, "str_photon_gun_air");
        stock.put(301, "str_scarab");
        stock.put(302, "str_cargo_missile");
        stock.put(303, "str_gunship_gun");
        stock.put(304, "str_gunship_missile");
        stock.put(305, "str_gunship_bomb");
        stock.put(306, "str_raider_gun");
        stock.put(307, "str_biker_grenade");
        stock.put(308, "str_trap_gun");
        stock.put(309, "str_trap_missile");
        stock.put(310, "str_trap_flame");
        // Id 311 is also skipped, so the sequence goes 310 and then 312.
        stock.put(312, "str_stimpack_tech");
        stock.put(313, "str_magnapulse");
        stock.put(314, "str_emp_tech");
        stock.put(315, "str_mines_tech");
        stock.put(316, "str_scanner_tech");
        stock.put(317, "str_siege_tech");
        stock.put(318, "str_defmatrix_tech");
        stock.put(319, "str_irradiate_tech");
        stock.put(320, "str_yamato_gun");
        stock.put(321, "str_ship_cloak_tech");
        stock.put(322, "str_man_cloak_tech");
        // The ids jump from 322 to 355 here and later from 362 to 389, so the range between them
        // has no entries and every lookup inside it returns null.
        stock.put(355, "str_burrow_tech");
        stock.put(356, "str_infest_tech");
        stock.put(357, "str_broodling_tech");
        stock.put(358, "str_plague_tech");
        stock.put(359, "str_parasite_tech");
        stock.put(360, "str_bloodboil_tech");
        stock.put(361, "str_consume_tech");
        stock.put(362, "str_ensnare_tech");
        stock.put(389, "str_psistorm_tech");
        stock.put(390, "str_hallucination_tech");
        stock.put(391, "str_recall_tech");
        stock.put(392, "str_stasis_tech");
        stock.put(393, "str_archon_tech");
        // From 410 through 454 the ids are contiguous, so every integer in that range has exactly
        // one entry.
        stock.put(410, "str_t_armor");
        stock.put(411, "str_t_vehicle_plating");
        stock.put(412, "str_t_ship_plating");
        stock.put(413, "str_z_carapace");
        stock.put(414, "str_z_plating");
        stock.put(415, "str_p_armor");
        stock.put(416, "str_p_plating");
        stock.put(417, "str_t_man_guns");
        stock.put(418, "str_t_vehicle_guns");
        stock.put(419, "str_t_ship_guns");
        stock.put(420, "str_z_melee_attacks");
        stock.put(421, "str_z_missile_attacks");
        stock.put(422, "str_z_flyer_attacks");
        stock.put(423, "str_p_gnd_weapons");
        stock.put(424, "str_p_air_weapons");
        stock.put(425, "str_p_shields");
        stock.put(426, "str_marine_gun_range");
        stock.put(427, "str_vulture_speed");
        stock.put(428, "str_wraith_weapon");
        stock.put(429, "str_vessel_energy");
        stock.put(430, "str_ghost_sight");
        stock.put(431, "str_ghost_energy");
        stock.put(432, "str_wraith_energy");
        stock.put(433, "str_cruiser_energy");
        stock.put(434, "str_overlord_transport");
        stock.put(435, "str_overlord_sight");
        stock.put(436, "str_overlord_speed");
        stock.put(437, "str_zergling_speed");
        stock.put(438, "str_zergling_attack_speed");
        stock.put(439, "str_hydralisk_speed");
        stock.put(440, "str_hydralisk_attack_range");
        stock.put(441, "str_queen_energy");
        stock.put(442, "str_defiler_energy");
        stock.put(443, "str_dragoon_attack_range");
        stock.put(444, "str_zealot_speed");
        stock.put(445, "str_scarab_damage");
        stock.put(446, "str_reaver_capacity");
        stock.put(447, "str_shuttle_speed");
        stock.put(448, "str_observer_sight");
        stock.put(449, "str_observer_speed");
        stock.put(450, "str_templar_energy");
        stock.put(451, "str_scout_sight");
        stock.put(452, "str_scout_speed");
        stock.put(453, "str_carrier_capacity");
        stock.put(454, "str_arbiter_energy");
        // A second sparse block starts here, with gaps after 1243, 1251 and 1258; for example,
        // 1244 and 1259 return null.
        stock.put(1236, "str_storm_missile");
        stock.put(1237, "str_devourer_puke");
        stock.put(1238, "str_lurker_spines");
        stock.put(1239, "str_corsair_laser");
        stock.put(1240, "str_mind_control");
        stock.put(1241, "str_heal_tech");
        stock.put(1242, "str_cure_tech");
        stock.put(1243, "str_myopia_tech");
        stock.put(1251, "str_lurkeraspect");
        stock.put(1254, "str_disruptor_tech");
        stock.put(1255, "str_mindcontrol_tech");
        stock.put(1256, "str_summon_darchon_tech");
        stock.put(1257, "str_psyfeedback_tech");
        stock.put(1258, "str_paralize");
        stock.put(1274, "str_medic_energy");
        stock.put(1275, "str_missile_boost");
        stock.put(1276, "str_ultra_speed");
        stock.put(1277, "str_ultra_armor");
        stock.put(1278, "str_corsair_energy");
        stock.put(1279, "str_darchon_energy");
        // Wrapping the map in an unmodifiable view makes put, remove and clear on STOCK throw
        // UnsupportedOperationException. The local map is never reachable from anywhere else, so
        // the contents are fixed for the life of the class.
        STOCK = java.util.Collections.unmodifiableMap(stock);

        // The MENU table follows the same pattern: it is filled locally and only published once it
        // is complete.
        java.util.Map<String, String> menu = new java.util.LinkedHashMap<>();
        // Keys are written in plain string order rather than numeric suffix order, so abrtmenu-10
        // comes before abrtmenu-2 and iteration of MENU follows that string order. A key is only
        // ever found by exact string match, so abrtmenu-01 or a different case finds nothing.
        menu.put("abrtmenu-1", "Previous (Esc)");
        // The numeric suffixes have gaps, so an unlisted control key returns null, for example
        // abrtmenu-3.
        menu.put("abrtmenu-10", "Quit");
        menu.put("abrtmenu-2", "Restart Mission");
        menu.put("abrtmenu-5", "End Mission");
        menu.put("abrtmenu-7", "Victory");
        menu.put("abrtmenu-9", "Exit Replay");
        menu.put("allyfltr-2", "Cancel");
        menu.put("apm_dlg-1", "OK");
        menu.put("apm_dlg-2", "Cancel");
        menu.put("bigok-1", "OK");
        menu.put("cancel-1", "Cancel");
        menu.put("chathist-1", "OK");
        menu.put("dlgfatal-1", "OK");
        menu.put("gamemenu-10", "Game menu");
        menu.put("gamemenu-2", "Save Game");
        menu.put("gamemenu-3", "Load Game");
        menu.put("gamemenu-5", "Resume Game");
        menu.put("gamemenu-6", "Options");
        menu.put("gamemenu-9", "End Mission");
        menu.put("gameopt_dlg-1", "OK");
        menu.put("gameopt_dlg-2", "Cancel");
        menu.put("gameopt_dlg-8", "Game Options");
        // Three different controls on this prefix share the label Quit, which is one instance of
        // the repeated labels that make value-based lookups ambiguous.
        menu.put("glubattlenetchat-10", "Quit");
        menu.put("glubattlenetchat-11", "Quit");
        menu.put("glubattlenetchat-2", "Join");
        menu.put("glubattlenetchat-5", "Quit");
        menu.put("glubattlenetchat-9", "Cancel");
        menu.put("glubattlenetcreategamescreen-1", "OK");
        menu.put("glubattlenetcreategamescreen-2", "Cancel");
        menu.put("glubattlenetleaderboardscreen-1", "OK");
        menu.put("glubattlenetmatchmakingtoastscreen-1", "OK");
        menu.put("glubattlenetpopup-2", "OK");
        menu.put("glubattlenetpopup-3", "Cancel");
        menu.put("glubattlenetpopuplarge-2", "OK");
        menu.put("glubattlenetpopuplarge-3", "Cancel");
        menu.put("glubattlenetpopupsquad-2", "OK");
        menu.put("glubattlenetpopupsquad-3", "Cancel");
        menu.put("glubattlenettoonregistry-1", "OK");
        menu.put("glubattlenettoonregistry-2", "Cancel");
        // Labels are stored exactly as written, so DELETE is all capitals while Cancel and OK are
        // not. Any comparison against these strings with String.equals is case-sensitive.
        menu.put("glubattlenettoonregistry-4", "DELETE");
        menu.put("glubattlenetuserprofilescreen-1", "OK");
        menu.put("glucmpgn-1", "Load Saved");
        menu.put("glucmpgn-6", "Cancel");
        menu.put("gluconn-1", "Select Connection");
        menu.put("gluconn-2", "OK");
        menu.put("gluconn-3", "Upgrade");
        menu.put("gluconn-5", "Cancel");
        menu.put("glucreat-2", "OK");
        menu.put("glucreat-3", "Cancel");
        menu.put("glucreat-4", "Game Type");
        menu.put("glucustm-2", "OK");
        menu.put("glucustm-3", "Cancel");
        menu.put("glucustm-4", "Game Type");
        menu.put("glueok-1", "OK");
        menu.put("glueokcancel-1", "OK");
        menu.put("glueokcancel-2", "Cancel");
        menu.put("gluexpcmpgn-1", "Load Saved");
        menu.put("gluexpcmpgn-6", "Cancel");
        menu.put("glugamelobby-1", "OK");
        menu.put("glugamelobby-2", "Cancel");
        menu.put("glugamemode-1", "Original");
        menu.put("glugamemode-3", "Expansion");
        menu.put("glugamemode-4", "Cancel");
        menu.put("gluhist-2", "OK");
        menu.put("gluhist-3", "Cancel");
        menu.put("glujoin-14", "OK");
        menu.put("glujoin-15", "Cancel");
        menu.put("glujoinmultibattlenet-1", "OK");
        menu.put("glujoinmultibattlenet-2", "Cancel");
        menu.put("gluload-2", "OK");
        menu.put("gluload-3", "Cancel");
        menu.put("gluload-4", "DELETE");
        menu.put("glulogin-1", "OK");
        menu.put("glulogin-2", "Cancel");
        menu.put("glulogin-3", "New ID");
        menu.put("glulogin-4", "DELETE");
        // Four glumain keys all map to the same label; when sorted as strings they fall in the
        // order 17, 2, 22 and 3.
        menu.put("glumain-17", "Single Player");
        menu.put("glumain-2", "Single Player");
        menu.put("glumain-22", "Single Player");
        menu.put("glumain-3", "Single Player");
        menu.put("glumain-4", "Multiplayer");
        menu.put("glumain-5", "Options");
        menu.put("glumatchmaking-1", "OK");
        menu.put("glumatchmaking-2", "Cancel");
        menu.put("glumodem-1", "OK");
        menu.put("glumodem-2", "Cancel");
        menu.put("glumodem-4", "DELETE");
        menu.put("glumodementry-3", "OK");
        menu.put("glumodementry-4", "Cancel");
        menu.put("glumodemlist-2", "OK");
        menu.put("glumodemlist-3", "Cancel");
        menu.put("glumodemstatus-1", "Cancel");
        menu.put("glunewch-1", "OK");
        menu.put("glunewch-2", "Cancel");
        menu.put("glupedit-1", "OK");
        menu.put("glupedit-3", "Cancel");
        menu.put("glupok-1", "OK");
        menu.put("glupokcancel-1", "OK");
        menu.put("glupokcancel-3", "Cancel");
        menu.put("glupoksplit-1", "OK");
        // The glurdyp, glurdyt and glurdyz groups use the same suffix numbers for the same labels
        // (1 Start, 2 Cancel, 4 Replay, 13 Objectives), so a suffix means the same thing across
        // these three prefixes.
        menu.put("glurdyp-1", "Start");
        menu.put("glurdyp-13", "Objectives");
        menu.put("glurdyp-2", "Cancel");
        menu.put("glurdyp-4", "Replay");
        menu.put("glurdyt-1", "Start");
        menu.put("glurdyt-13", "Objectives");
        menu.put("glurdyt-2", "Cancel");
        menu.put("glurdyt-4", "Replay");
        menu.put("glurdyz-1", "Start");
        menu.put("glurdyz-13", "Objectives");
        menu.put("glurdyz-2", "Cancel");
        menu.put("glurdyz-4", "Replay");
        // Within one prefix, two suffixes can carry the same label, here 10 and 5 both being OK
        // and 6 and 9 both being Save Replay.
        menu.put("gluscore-10", "OK");
        menu.put("gluscore-2", "Units");
        menu.put("gluscore-4", "Resources");
        menu.put("gluscore-5", "OK");
        menu.put("gluscore-6", "Save Replay");
        menu.put("gluscore-8", "Total Score");
        menu.put("gluscore-9", "Save Replay");
        menu.put("help-1", "OK");
        menu.put("helpmenu-1", "Previous (Esc)");
        menu.put("lmission-1", "OK");
        menu.put("loadgame-1", "Load");
        menu.put("loadgame-2", "Cancel");
        menu.put("loadgame-3", "Load Game");
        menu.put("msgfltr-2", "Cancel");
        menu.put("msnstat2-1", "Continue");
        // The msnstat prefixes use different suffix numbers for the same labels (Units is 24, 40,
        // 56 and 71 across the groups), so a suffix is not portable between these prefixes.
        menu.put("msnstat2-24", "Units");
        menu.put("msnstat2-29", "Kills");
        menu.put("msnstat2-7", "Score");
        menu.put("msnstat4-1", "Continue");
        menu.put("msnstat4-40", "Units");
        menu.put("msnstat4-45", "Kills");
        menu.put("msnstat4-7", "Score");
        menu.put("msnstat6-1", "Continue");
        menu.put("msnstat6-56", "Units");
        menu.put("msnstat6-61", "Kills");
        menu.put("msnstat6-7", "Score");
        menu.put("msnstats-6", "Score");
        menu.put("msnstats-71", "Units");
        menu.put("msnstats-76", "Kills");
        menu.put("netdlg-1", "OK");
        menu.put("netdlg-2", "Cancel");
        menu.put("netwait-1", "Cancel");
        menu.put("objctdlg-1", "Previous (Esc)");
        menu.put("objctdlg-3", "Mission Objectives");
        menu.put("ok-1", "OK");
        menu.put("okcancel-1", "OK");
        menu.put("okcancel-2", "Cancel");
        menu.put("options-1", "Previous (Esc)");
        menu.put("options-3", "Sound");
        menu.put("options-7", "Network");
        menu.put("options-8", "Game Options");
        menu.put("quitrepl-1", "Exit Replay");
        menu.put("restart-1", "Restart Mission");
        menu.put("savegame-2", "DELETE");
        menu.put("savegame-3", "Cancel");
        menu.put("savegame-4", "Save Game");
        menu.put("snd_dlg-1", "OK");
        menu.put("snd_dlg-2", "Cancel");
        menu.put("spd_dlg-1", "OK");
        // In string order spd_dlg-10 through spd_dlg-14 come before spd_dlg-2. The Slow and Fast
        // labels therefore appear split around Cancel and Game Speed during iteration, even though
        // suffixes 7 to 10 are Slow and 11 to 14 are Fast.
        menu.put("spd_dlg-10", "Slow");
        menu.put("spd_dlg-11", "Fast");
        menu.put("spd_dlg-12", "Fast");
        menu.put("spd_dlg-13", "Fast");
        menu.put("spd_dlg-14", "Fast");
        menu.put("spd_dlg-2", "Cancel");
        menu.put("spd_dlg-3", "Game Speed");
        menu.put("spd_dlg-7", "Slow");
        menu.put("spd_dlg-8", "Slow");
        menu.put("spd_dlg-9", "Slow");
        menu.put("teamfltr-2", "Cancel");
        menu.put("tips_dlg-1", "OK");
        menu.put("tips_dlg-2", "Previous Tip");
        menu.put("tips_dlg-3", "Next Tip");
        menu.put("tips_dlg-5", "Show Tips at Startup");
        menu.put("tips_dlg-6", "StarCraft Tips");
        menu.put("video-1", "OK");
        menu.put("video-14", "Video Options");
        menu.put("video-2", "Cancel");
        menu.put("voice-1", "OK");
        menu.put("voice-2", "Cancel");
        menu.put("wmission-1", "Victory");
        menu.put("wmission-2", "End Mission");
        menu.put("wmission-5", "OK");
        // This is the only label in the table that is a full sentence with a trailing period, and
        // it is stored exactly as written.
        menu.put("wmission-7", "The game ended in a draw.");
        // Once wrapped, MENU rejects every mutating call, just as STOCK does, so both tables stay
        // exactly as written here.
        MENU = java.util.Collections.unmodifiableMap(menu);
    }

    /**
     * The body is empty and nothing in the class calls this constructor; making it private keeps
     * new InstalledLanguageKeys149() from compiling outside the class.
     */
    private InstalledLanguageKeys149() {}
}
