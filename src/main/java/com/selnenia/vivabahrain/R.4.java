package com.selnenia.vivabahrain;

/*
 * This file is one section of the R class. It holds the string resource
 * identifiers for the eKYC, e-commerce cart and device, and HBB flows.
 * The other sections of the class hold the remaining resource types and
 * identifiers.
 */
public final class R {

    public static final class string {
        public static int enable_biometric = 2132084391;
        public static int enable_biometric_info = 2132084392;
        public static int email_validation = 2132084390;
        public static int email_mobile_validation = 2132084389;

        public static int ekyc_getstarted = 2132084288;
        public static int ekyc_getstarted_title = 2132084293;
        public static int ekyc_getstarted_subtitle = 2132084292;
        public static int ekyc_getstarted_resident = 2132084291;
        public static int ekyc_getstarted_cpr = 2132084289;
        public static int ekyc_getstarted_visitor = 2132084294;
        public static int ekyc_getstarted_passport = 2132084290;

        public static int ekyc_information = 2132084295;
        public static int ekyc_information_title = 2132084300;
        public static int ekyc_information_gccnationals = 2132084297;
        public static int ekyc_information_gccid = 2132084296;
        public static int ekyc_information_passport = 2132084299;
        public static int ekyc_information_othernationalities = 2132084298;

        public static int ekyc_confirmdetails_title = 2132084266;
        public static int ekyc_confirmdetails_clickhere = 2132084242;
        public static int ekyc_confirmdetails_continue = 2132084243;
        public static int ekyc_confirmdetails = 2132084240;
        public static int ekyc_confirmdetails_birthdate = 2132084241;
        public static int ekyc_confirmdetails_fullname = 2132084246;
        public static int ekyc_confirmdetails_idnumber = 2132084247;
        public static int ekyc_confirmdetails_expirydate = 2132084245;
        public static int ekyc_confirmdetails_nationality = 2132084252;
        public static int ekyc_confirmdetails_email = 2132084244;
        public static int ekyc_confirmdetails_wrong = 2132084267;
        public static int ekyc_confirmdetails_salary_title = 2132084263;
        public static int ekyc_confirmdetails_salary = 2132084257;
        public static int ekyc_confirmdetails_salary_range0 = 2132084258;
        public static int ekyc_confirmdetails_salary_range1 = 2132084259;
        public static int ekyc_confirmdetails_salary_range2 = 2132084260;
        public static int ekyc_confirmdetails_salary_range3 = 2132084261;
        public static int ekyc_confirmdetails_salary_range4 = 2132084262;
        public static int ekyc_confirmdetails_salary_why = 2132084264;
        public static int ekyc_confirmdetails_salary_why_desc = 2132084265;

        public static int ekyc_confirmdetails_manual_title = 2132084251;
        public static int ekyc_confirmdetails_manual_goback = 2132084248;
        public static int ekyc_confirmdetails_manual_success_title = 2132084250;
        public static int ekyc_confirmdetails_manual_success_message = 2132084249;
        public static int ekyc_confirmdetails_notelligible_title = 2132084256;
        public static int ekyc_confirmdetails_notelligible_generic = 2132084254;
        public static int ekyc_confirmdetails_notelligible_desc = 2132084253;
        public static int ekyc_confirmdetails_notelligible_goback = 2132084255;

        public static int ekyc_numbers = 2132084301;
        public static int ekyc_numbers_title = 2132084308;
        public static int ekyc_numbers_search = 2132084305;
        public static int ekyc_numbers_selectnumber = 2132084307;
        public static int ekyc_numbers_searchpattern = 2132084306;
        public static int ekyc_numbers_chooseother = 2132084302;
        public static int ekyc_numbers_continue = 2132084303;
        public static int ekyc_numbers_pick = 2132084304;

        public static int ekyc_plans = 2132084345;
        public static int ekyc_plans_title = 2132084353;
        public static int ekyc_plans_validity = 2132084354;
        public static int ekyc_plans_data = 2132084348;
        public static int ekyc_plans_price = 2132084351;
        public static int ekyc_plans_days = 2132084349;
        public static int ekyc_plans_buy = 2132084347;
        public static int ekyc_plans_autorenew = 2132084346;
        public static int ekyc_plans_recommended = 2132084352;
        public static int ekyc_plans_details_buyplan = 2132084350;
        public static int ekyc_plans_viewdetails = 2132084355;

        public static int ekyc_savedsession_title = 2132084372;
        public static int ekyc_savedsession_message = 2132084370;
        public static int ekyc_savedsession_startnew = 2132084371;

        public static int ekyc_contactdetails = 2132084268;
        public static int ekyc_contactdetails_title = 2132084269;
        public static int ekyc_simtypes_title = 2132084383;
        public static int ekyc_simtypes = 2132084380;
        public static int ekyc_simtypes_voice = 2132084384;
        public static int ekyc_simtypes_voice_desc = 2132084385;
        public static int ekyc_simtypes_data = 2132084381;
        public static int ekyc_simtypes_data_desc = 2132084382;

        public static int ekyc_simcardtypes_title = 2132084379;
        public static int ekyc_simcardtypes_subtitle = 2132084378;
        public static int ekyc_simcardtypes = 2132084373;
        public static int ekyc_simcardtypes_physical = 2132084376;
        public static int ekyc_simcardtypes_physical_desc = 2132084377;
        public static int ekyc_simcardtypes_esim = 2132084374;
        public static int ekyc_simcardtypes_esim_desc = 2132084375;

        public static int ekyc_deliverymethods_title = 2132084287;
        public static int ekyc_deliverymethods_standard = 2132084285;
        public static int ekyc_deliverymethods_standard_desc = 2132084286;
        public static int ekyc_deliverymethods_bullet = 2132084282;
        public static int ekyc_deliverymethods_bullet_desc = 2132084283;
        public static int ekyc_deliverymethods_free = 2132084284;
        public static int ekyc_deliverymethods = 2132084281;

        public static int ekyc_ordersummary = 2132084326;
        public static int ekyc_ordersummary_title = 2132084335;
        public static int ekyc_ordersummary_plan = 2132084332;
        public static int ekyc_ordersummary_planprice = 2132084333;
        public static int ekyc_ordersummary_terms = 2132084334;
        public static int ekyc_ordersummary_paynow = 2132084331;
        public static int ekyc_ordersummary_number = 2132084330;
        public static int ekyc_ordersummary_totalamount = 2132084336;
        public static int ekyc_ordersummary_creditcard = 2132084327;
        public static int ekyc_ordersummary_debitcard = 2132084328;
        public static int ekyc_ordersummary_debitcard_desc = 2132084329;

        public static int ekyc_vat = 2132084387;
        public static int ekyc_submit = 2132084386;

        public static int ekyc_onlineshop_title = 2132084324;
        public static int ekyc_onlineshop = 2132084309;
        public static int ekyc_onlineshop_getstarted = 2132084311;
        public static int ekyc_onlineshop_ordersim = 2132084316;
        public static int ekyc_onlineshop_ordersim_desc = 2132084318;
        public static int ekyc_onlineshop_ordersim_title = 2132084320;
        public static int ekyc_onlineshop_ordersim_landing = 2132084319;
        public static int ekyc_onlineshop_ordersim_delivery_landing = 2132084317;
        public static int ekyc_onlineshop_order5g = 2132084312;
        public static int ekyc_onlineshop_order5g_desc = 2132084313;
        public static int ekyc_onlineshop_orderfiber = 2132084314;
        public static int ekyc_onlineshop_orderfiber_desc = 2132084315;
        public static int ekyc_onlineshop_swicth = 2132084322;
        public static int ekyc_onlineshop_swicth_desc = 2132084323;
        public static int ekyc_onlineshop_paynumber = 2132084321;
        public static int ekyc_onlineshop_freedelivery = 2132084310;

        public static int ekyc_otp_title = 2132084340;
        public static int ekyc_otp = 2132084337;
        public static int ekyc_otp_number = 2132084338;
        public static int ekyc_otp_resend = 2132084339;

        public static int ekyc_deliverydetails_title = 2132084280;
        public static int ekyc_deliverydetails = 2132084270;
        public static int ekyc_deliverydetails_description = 2132084275;
        public static int ekyc_deliverydetails_house = 2132084278;
        public static int ekyc_deliverydetails_floornumber = 2132084277;
        public static int ekyc_deliverydetails_blocknumber = 2132084271;
        public static int ekyc_deliverydetails_roadnumber = 2132084279;
        public static int ekyc_deliverydetails_city = 2132084272;
        public static int ekyc_deliverydetails_contactnumber = 2132084273;
        public static int ekyc_deliverydetails_email = 2132084276;
        public static int ekyc_deliverydetails_continue = 2132084274;

        public static int ekyc_receipt_title = 2132084369;
        public static int ekyc_receipt_number = 2132084365;
        public static int ekyc_receipt_dateandtime = 2132084360;
        public static int ekyc_receipt_plan = 2132084367;
        public static int ekyc_receipt_amount = 2132084359;
        public static int ekyc_receipt_ordernumber = 2132084366;
        public static int ekyc_receipt_email = 2132084362;
        public static int ekyc_receipt_delivery = 2132084361;
        public static int ekyc_receipt_success = 2132084368;
        public static int ekyc_receipt_esimready = 2132084363;
        public static int ekyc_receipt_home = 2132084364;

        public static int ekyc_paynow = 2132084341;
        public static int ekyc_placeorder = 2132084342;
        public static int ekyc_placeorder_detailsnotmatching = 2132084343;
        public static int ekyc_placeorder_detailsnotmatching_desc = 2132084344;
        public static int ekyc_or = 2132084325;

        public static int ekyc_purchase_expired = 2132084356;
        public static int ekyc_purchase_expired_desc = 2132084358;
        public static int ekyc_purchase_expired_choosenew = 2132084357;

        public static int ekyc3_receipt_planprice = 2132084239;
        public static int ekyc3_receipt_device = 2132084238;

        // ---- eCommerce: AppBar + Cart + Devices + Device Config + Plan+Sim ----

        public static int eoa_devices_and_accessories = 2132084513;
        public static int eoa_devices_contract_period = 2132084514;
        public static int eoa_devices_currency = 2132084515;
        public static int eoa_devices_device_full_price = 2132084516;
        public static int eoa_devices_sort = 2132084518;
        public static int eoa_devices_filter = 2132084517;
        public static int eoa_devices_sort_featured = 2132084521;
        public static int eoa_devices_sort_name_az = 2132084523;
        public static int eoa_devices_sort_name_za = 2132084524;
        public static int eoa_devices_sort_upfront = 2132084525;
        public static int eoa_devices_sort_monthly = 2132084522;
        public static int eoa_devices_sort_apply = 2132084519;
        public static int eoa_devices_sort_clear = 2132084520;

        public static int eoa_cart_title = 2132084461;
        public static int eoa_cart_step1_title = 2132084423;
        public static int eoa_cart_step2_title = 2132084457;
        public static int eoa_cart_step2_description = 2132084454;
        public static int eoa_cart_step2_delivery_address = 2132084424;
        public static int eoa_cart_step2_housebldg = 2132084456;
        public static int eoa_cart_step2_floor = 2132084455;
        public static int eoa_cart_step2_delivery_address_select = 2132084448;
        public static int eoa_cart_step2_delivery_address_select_or = 2132084450;
        public static int eoa_cart_step2_delivery_address_select_addnew = 2132084449;
        public static int eoa_cart_step2_delivery_address_saved = 2132084447;
        public static int eoa_cart_step2_delivery_address_edit = 2132084428;
        public static int eoa_cart_step2_delivery_address_edit_title = 2132084429;
        public static int eoa_cart_step2_delivery_address_add = 2132084425;
        public static int eoa_cart_step2_delivery_address_new = 2132084430;
        public static int eoa_cart_step2_delivery_address_new_addressinfo = 2132084431;
        public static int eoa_cart_step2_delivery_address_new_alternative = 2132084432;
        public static int eoa_cart_step2_delivery_address_new_alternative_desc = 2132084433;
        public static int eoa_cart_step2_delivery_address_new_customerdetails = 2132084434;
        public static int eoa_cart_step2_delivery_address_new_customerdetails_email = 2132084436;
        public static int eoa_cart_step2_delivery_address_new_customerdetails_contact = 2132084435;
        public static int eoa_cart_step2_delivery_address_new_label = 2132084438;
        public static int eoa_cart_step2_delivery_address_new_label_custom = 2132084439;
        public static int eoa_cart_step2_delivery_address_new_label_home = 2132084441;
        public static int eoa_cart_step2_delivery_address_new_label_office = 2132084442;
        public static int eoa_cart_step2_delivery_address_new_label_custom_hint = 2132084440;
        public static int eoa_cart_step2_delivery_address_new_default = 2132084437;
        public static int eoa_cart_step2_delivery_address_new_save = 2132084445;
        public static int eoa_cart_step2_delivery_address_new_required = 2132084444;
        public static int eoa_cart_step2_delivery_address_new_mobile_format = 2132084443;
        public static int eoa_cart_step2_delivery_noaddress_title = 2132084453;
        public static int eoa_cart_step2_delivery_noaddress_desc = 2132084452;
        public static int eoa_cart_step2_delivery_method = 2132084451;
        public static int eoa_cart_item_insurance_free = 2132084413;
        public static int eoa_cart_item_insurance_period = 2132084416;
        public static int eoa_cart_item_insurance_permonth = 2132084417;
        public static int eoa_cart_item_insurance_none = 2132084414;
        public static int eoa_cart_item_insurance_noplan = 2132084415;
        public static int eoa_cart_insurance_select = 2132084410;
        public static int eoa_cart_insurance_disclaimer = 2132084409;
        public static int eoa_cart_insurance_coverage = 2132084408;
        public static int eoa_cart_protection_title = 2132084422;
        public static int eoa_cart_protection_installments = 2132084421;
        public static int eoa_cart_summary_overdueamount = 2132084458;
        public static int eoa_cart_choose_payment = 2132084399;
        public static int eoa_cart_proceedtocheckout = 2132084420;
        public static int eoa_cart_item_fullprice = 2132084411;
        public static int eoa_cart_item_fullprice_vatvalue = 2132084412;
        public static int eoa_cart_esim = 2132084405;
        public static int eoa_cart_item_remove = 2132084418;
        public static int eoa_cart_device_config_backtotop = 2132084400;
        public static int eoa_cart_sumsub_success = 2132084460;
        public static int eoa_cart_sumsub_contact_me = 2132084459;

        public static int eoa_device_config_addtocart = 2132084467;
        public static int eoa_device_cpr_expired = 2132084468;
        public static int eoa_device_cpr_expired_desc = 2132084469;
        public static int eoa_device_plan_receipt_one_title = 2132084505;
        public static int eoa_device_plan_receipt_one_desc = 2132084503;
        public static int eoa_device_plan_receipt_one_desc_bold = 2132084504;
        public static int eoa_device_plan_receipt_two_title = 2132084511;
        public static int eoa_device_plan_receipt_two_desc = 2132084510;
        public static int eoa_device_plan_receipt_three_title = 2132084508;
        public static int eoa_device_plan_receipt_three_desc = 2132084506;
        public static int eoa_device_plan_receipt_three_desc_bold = 2132084507;
        public static int eoa_device_plan_receipt_esim_auto_title = 2132084501;
        public static int eoa_device_plan_receipt_esim_auto_desc = 2132084500;
        public static int eoa_device_plan_esim = 2132084470;
        public static int eoa_device_plan_esim_desc = 2132084477;
        public static int eoa_device_plan_esim_desc_bold = 2132084478;
        public static int eoa_device_plan_esim_instructions = 2132084479;
        public static int eoa_device_plan_esim_instructions_step1 = 2132084480;
        public static int eoa_device_plan_esim_instructions_step1_desc = 2132084481;
        public static int eoa_device_plan_esim_instructions_step1_desc_bold = 2132084482;
        public static int eoa_device_plan_esim_instructions_step2 = 2132084483;
        public static int eoa_device_plan_esim_instructions_step2_desc = 2132084484;
        public static int eoa_device_plan_esim_instructions_step3 = 2132084485;
        public static int eoa_device_plan_esim_instructions_step3_desc = 2132084486;
        public static int eoa_device_plan_esim_instructions_step3_desc_bold = 2132084487;
        public static int eoa_device_plan_esim_instructions_step4 = 2132084488;
        public static int eoa_device_plan_esim_instructions_step4_desc = 2132084489;
        public static int eoa_device_plan_esim_instructions_step4_desc_bold = 2132084490;
        public static int eoa_device_plan_esim_only = 2132084492;
        public static int eoa_device_plan_esim_only_bold = 2132084493;
        public static int eoa_device_plan_esim_receipt = 2132084494;
        public static int eoa_device_plan_esim_tag = 2132084495;
        public static int eoa_device_plan_esim_activation_auto = 2132084471;
        public static int eoa_device_plan_esim_activation_auto_desc = 2132084472;
        public static int eoa_device_plan_esim_activation_manual = 2132084473;
        public static int eoa_device_plan_esim_activation_manual_desc = 2132084474;
        public static int eoa_device_plan_esim_activation_options = 2132084475;
        public static int eoa_device_plan_esim_activation_options_choose = 2132084476;
        public static int eoa_device_plan_esim_learn_more = 2132084491;
        public static int eoa_device_plan_receipt_title = 2132084509;
        public static int eoa_device_plan_receipt_desc = 2132084499;
        public static int eoa_device_plan_receipt_instruction = 2132084502;
        public static int eoa_device_plan_physical = 2132084496;
        public static int eoa_device_plan_physical_only = 2132084497;
        public static int eoa_device_plan_physical_only_bold = 2132084498;
        public static int eoa_device_plan_simtype = 2132084512;

        public static int eoa_bonus = 2132084398;
        public static int eoa_existing_plan_admin = 2132084538;
        public static int eoa_delivery_details_title = 2132084466;
        public static int eoa_delivery_details_desc = 2132084465;
        public static int eoa_error_cart = 2132084536;
        public static int eoa_error_item_process = 2132084537;
        public static int eoa_err_payment_title = 2132084535;
        public static int eoa_err_major = 2132084534;
        public static int eoa_err_cart_delivery_address = 2132084527;
        public static int eoa_err_esim_desc = 2132084533;
        public static int eoa_err_cart_cpr_expired = 2132084526;
        public static int eoa_err_cart_sumsub = 2132084528;
        public static int eoa_err_cart_sumsub_fail = 2132084531;

        public static int eoa_err_cart_sumsub_error_title = 2132084530;
        public static int eoa_err_cart_sumsub_error_description = 2132084529;
        public static int eoa_err_cart_sumsub_not_supported = 2132084532;

        public static int eoa_cart_empty = 2132084402;
        public static int eoa_cart_empty_shop = 2132084404;
        public static int eoa_cart_empty_desc = 2132084403;
        public static int eoa_cart_device_existing_plan_number = 2132084401;

        public static int eoa_cart_step2_delivery_address_road = 2132084446;
        public static int eoa_cart_step2_delivery_address_block = 2132084426;
        public static int eoa_cart_step2_delivery_address_building = 2132084427;

        public static int eoa_guest_err_major = 2132084556;

        public static int eoa_existingplan_title = 2132084555;
        public static int eoa_existingplan_subtitle = 2132084554;
        public static int eoa_existingplan_noteligible = 2132084544;

        public static int eoa_existingplan_seconddevice_title = 2132084550;
        public static int eoa_existingplan_seconddevice_select_title = 2132084549;
        public static int eoa_existingplan_seconddevice_select_header = 2132084547;
        public static int eoa_existingplan_seconddevice_select_subtitle = 2132084548;
        public static int eoa_existingplan_seconddevice_upgrade_title = 2132084553;
        public static int eoa_existingplan_seconddevice_upgrade_header = 2132084551;
        public static int eoa_existingplan_seconddevice_upgrade_subtitle = 2132084552;
        public static int eoa_existingplan_seconddevice_newplan_title = 2132084546;
        public static int eoa_existingplan_seconddevice_newplan_subtitle = 2132084545;

        public static int eoa_existingplan_item_alreadyassociated = 2132084539;
        public static int eoa_existingplan_item_associateddevices = 2132084540;
        public static int eoa_existingplan_item_associateddevices_none = 2132084541;
        public static int eoa_existingplan_item_vat = 2132084543;
        public static int eoa_existingplan_item_checkcart = 2132084542;

        public static int eoa_cart_existingplan = 2132084406;
        public static int eoa_cart_update_details = 2132084462;
        public static int eoa_cart_update_my_details = 2132084463;
        public static int eoa_cart_upgradedplan = 2132084464;
        public static int eoa_cart_migratedplan = 2132084419;
        public static int eoa_cart_expired_number = 2132084407;

        public static int eoa_alt_number_update_title = 2132084397;
        public static int eoa_alt_number_update_message = 2132084396;
        public static int eoa_alt_number_update_choose_different = 2132084395;

        // ---- HBB ----

        public static int eoa_hbb_add_to_plan_for = 2132084560;
        public static int eoa_hbb_add_and_continue = 2132084557;
        public static int eoa_hbb_availabe_devices = 2132084561;
        public static int eoa_hbb_add_sharing_sim_cards = 2132084558;
        public static int eoa_hbb_add_to_cart = 2132084559;

        public static int eoa_hbb_cart_item_device_contract = 2132084568;
        public static int eoa_hbb_cart_item_router_contract = 2132084573;
        public static int eoa_hbb_cart_contains_hbb = 2132084562;
        public static int eoa_hbb_cart_item_shared_sims = 2132084574;
        public static int eoa_hbb_cart_item_plan_title = 2132084572;
        public static int eoa_hbb_cart_item_plan_contract = 2132084570;
        public static int eoa_hbb_cart_item_plan_contract_value = 2132084571;
        public static int eoa_hbb_cart_promo_message_add_title = 2132084578;
        public static int eoa_hbb_cart_promo_message_add_act = 2132084575;
        public static int eoa_hbb_cart_promo_message_add_desc1 = 2132084576;
        public static int eoa_hbb_cart_promo_message_add_desc2 = 2132084577;
        public static int eoa_hbb_cart_promo_message_cashback_title = 2132084580;
        public static int eoa_hbb_cart_promo_message_cashback_desc = 2132084579;
        public static int eoa_hbb_cart_item_disclaimer = 2132084569;
        public static int eoa_hbb_cart_item_add_device = 2132084565;
        public static int eoa_hbb_cart_item_add_device_title = 2132084567;
        public static int eoa_hbb_cart_item_add_device_desc = 2132084566;
        public static int eoa_hbb_cart_device_plan_title = 2132084563;
        public static int eoa_hbb_cart_device_remove_message = 2132084564;

        public static int eoa_hbb_cashback_instead_title = 2132084585;
        public static int eoa_hbb_cashback_instead_subtext = 2132084584;
        public static int eoa_hbb_cashback_instead_bold1 = 2132084581;
        public static int eoa_hbb_cashback_instead_bold2 = 2132084582;
        public static int eoa_hbb_cashback_instead_bold3 = 2132084583;
        public static int eoa_hbb_cashback_yes = 2132084587;
        public static int eoa_hbb_cashback_no = 2132084586;
    }
}
