/*
 * Endpoint paths relative to baseUrl, held in public static fields that ApiClient joins to baseUrl
 * each time a request is made, so reassigning baseUrl changes the host for every later request.
 * Every path AccountApi uses ends in .json. Most others carry a version segment such as v1/, v2/
 * or v3/, and some have none. Entries ending in a slash are prefixes awaiting a further segment,
 * and a few carry placeholders to fill first. A few int and boolean fields sit among the strings.
 */
package com.am1105.yiyun.api;

public class ApiUrls {

    /**
     * Like every path here but one, it has no leading slash, because baseUrl supplies the trailing
     * one.
     */
    public static String portalPasswordPath = "v1/portal/password";

  public static String productCategoryListPath = "v1/productCategory/list";

  public static String announceListPath = "v1/announce/list";

    public static String productListPath = "v1/product/list";

    /**
     * These three, like the orgDeviceProduct, bizCooperate, classStudents and arquestion paths,
     * have no version segment.
     */
    public static String favProductCreatePath = "userFavProduct/create";
    public static String favProductListPath = "userFavProduct/list";
    public static String favProductFavPath = "userFavProduct/fav";

    public static String userProductPrivilegePath = "v1/userProductPriviledge";

    public static String bookListV1Path = "v1/book/list";

    public static String bookActivateListPath = "v1/book/activate/list";

    /**
     * Ends in a slash, so the caller appends a further segment.
     */
    public static String bookPathPrefix = "v1/book/";

    public static String bookActiveDevicePath = "v3/bookActiveDevice/active";
    public static String checkBookPrivilegePath = "v1/bookActiveDevice/checkPriviledge";
    public static String bookResourceActivePath = "v3/bookTypebResource/active";
    public static String bookResourceActiveFlagPath = "v3/bookTypebResource/activeFlag";

    public static String productPathPrefix = "v1/product/";

    public static String addLearnHistoryPath = "v1/userLearnHistory/add";

    public static String bizCooperateAddPath = "bizCooperate/add";

    public static String addQuestionPath = "v1/question/add";

    public static String questionPathPrefix = "v1/question/";

    public static String questionListPath = "v1/question/list";

    public static String productSearchStatListPath = "v1/productSearchStat/list";

    public static String productSearchPath = "v2/product/search";

    public static String recommendListPath = "v1/recommend/list";

    public static String rechargePath = "v1/rechargeOrder/recharge";

    public static String coinListPath = "v1/coin/list";

    /**
     * Starts false; being non-final, it can be switched at run time.
     */
    public static boolean debugEnabled = false;

    public static String createOrderPath = "v1/userOrder/create";

    public static String createBenefitsOrderPath = "v1/userBenefitsOrder/create";

    /**
     * Nests a second version segment, v2, inside a v1 path.
     */
    public static String buyMemberByCDKeyPath = "v1/userBenefitsOrder/v2/userBuyMemberByCDKey";

    public static String buyMemberByCashCouponPath = "v1/userBenefitsOrder/userBuyMemberByCashCoupon";

    public static String couponCDKeyAmountPath = "v1/couponDetail/queryCouponDetailCDKeyAmount";

    public static String memberTypeListPath = "v1/memberType/list";

    public static String scanQrPath = "orgDeviceProduct/qr/scan";
    /**
     * {0} and {1} are MessageFormat-style positional placeholders that must be replaced before the
     * path is sent.
     */
    public static String deviceProductReturnPath = "orgDeviceProduct/prod/{0}/{1}/return";
    public static String deviceProductListPath = "orgDeviceProduct/list";
    public static String imageRecognitionListPath = "v1/imageRecognition/list";
    public static String productVersionCheckPath = "v1/product/versionCheck";

    public static String vcRetrievePath = "v1/vc/retrive";
    public static String vcCheckPath = "v1/vc/check";

    /**
     * Read once at class initialisation from the system property yiyun.baseUrl, with a built-in
     * default; it must end in a slash because the paths here are appended directly.
     */
    public static String baseUrl = System.getProperty("yiyun.baseUrl", "http://203.0.113.10:7881/");

    public static String smsLoginPath = "app/account/sms4login.json";

    public static String smsResetPasswordPath = "app/account/sms4resetpassword.json";

    public static String smsRegisterPath = "app/account/sms4regist.json";

    public static String loginPath = "app/account/login.json";

    public static String passwordLoginPath = "app/account/passwordLogin.json";

    public static String schoolListPath = "app/account/getSchoolList.json";

    public static String registerPath = "app/account/regist.json";

    public static String forgetPasswordPath = "app/account/forget.json";

    public static String appVersionPath = "appVersion.json";

    public static String bookListPath = "app/bookstore/getBookList.json";

    public static String noticeListPath = "app/notice/getList.json";

    public static String noticeReadPath = "app/notice/read.json";

    public static String userInfoPath = "app/myinfo/getUserInfo.json";

    public static String updateUserInfoPath = "app/myinfo/updateUserInfo.json";

    public static String recentReadHistoryPath = "app/bookshelf/getRecentReadHistory.json";

    public static String myBookShelfPath = "app/bookshelf/getMyBookShelf.json";

    public static String addToBookShelfPath = "app/bookstore/addToBookShelf.json";

    public static String readBookPath = "app/bookstore/read.json";

    public static String userReadDataPath = "app/myread/getUserReadData.json";

    public static String portalLoginPath = "v1/portal/login";

    public static String guestLoginPath = "v1/portal/guest/login";

    public static String portalLogoutPath = "v1/portal/logout";

    public static String forgetPwdPath = "v1/portal/forgetPwd";

    public static String smsCheckPath = "v1/sms/check";

    /**
     * Static fields initialise in textual order, so baseUrl is already set here; the full URL is
     * fixed at that moment, and a later change to baseUrl does not update it.
     */
    public static String wxPayNotifyUrl = baseUrl + "wxPay/notify";

    public static String alipayNotifyUrl = baseUrl + "alipay/notify";

    /**
     * Unlike the two notify URLs above, this one is relative and is not joined to baseUrl here.
     */
    public static String iapNotifyPath = "iap/notify";

    public static String productCounterPathPrefix = "v1/productCounter/";

    /**
     * Named like a complete path but ends in a slash, so a segment is appended to it.
     */
    public static String imageRecognitionCounterAddPath = "v1/imageRecognitionCounter/add/";

    public static String benefitsOrderListPath = "v1/userBenefitsOrder/list";

    public static String orderListPath = "v1/userOrder/list";

    public static String rechargeOrderListPath = "v1/rechargeOrder/list";

    public static String rechargeIncreaseListPath = "v1/rechargeOrder/increase/list";

    public static String examQuestionPathPrefix = "v1/userProdExamQuestion/exam/";

    public static String examAnswerPath = "v1/userProdExamQuestion/exam/answer";

    public static String checkPhoneBindPath = "v1/portal/checkPhoneBind";

    public static String checkPhoneNumPath = "v1/portal/checkPhoneNum";

    /**
     * Holds the same string as checkPhoneBindPath.
     */
    public static String checkPhoneBindAltPath = "v1/portal/checkPhoneBind";

    public static String thirdPartyLoginPath = "v1/portal/3rdLogin";

    public static String updatePhonePath = "v1/portal/updatePhone";

    public static String thirdPartyUnbindPath = "v1/portal/thirdparty/unbind";

    public static String thirdPartyBindPath = "v1/portal/thirdparty/bind";

    public static String noticeListV1Path = "v1/notice/list";

    public static String noticePathPrefix = "v1/notice/";

    public static String questionNoticeListPath = "v1/questionNotice/list";

    public static String signinPath = "v1/userSigninHistory/signin";

    public static String coinGrantSettingListPath = "v1/coinGrantSetting/list";

    public static String sharePath = "v1/userShareHistory/share";

    public static String shareRuleListPath = "v1/sysConf/rule/list";

    public static String shareCommissionRulePath = "v1/sysConf/app_share_commision_rule_text";

    public static String hotLearnPlanListPath = "v1/learnPlan/list/hot";

    /**
     * The learnPlanType fields interleaved below run from 1 to 8.
     */
    public static int learnPlanTypeOne = 1;

    public static String learnPlanListPath = "v1/learnPlan/list";

    public static int learnPlanTypeFour = 4;

    public static String learnPlanPathPrefix = "v1/learnPlan/";

    public static int learnPlanTypeFive = 5;

    public static String addToMyPlanPath = "v1/learnPlan/add2MyPlan";

    public static int learnPlanTypeSix = 6;

    public static String planResourcesListPath = "v1/learnPlan/resources/list";

    public static int learnPlanTypeSeven = 7;

    public static String createPlanPath = "v1/learnPlan/create";

    public static int learnPlanTypeEight = 8;

    public static String homeModuleListPath = "v1/appHomeModule/module/list";

    public static int learnPlanTypeTwo = 2;

    public static String productListByCategoryPath = "v1/product/list/category";

    public static int learnPlanTypeThree = 3;

    public static String productListByTermPath = "v1/product/list/term";

    /**
     * Holds 3, the same value as learnPlanTypeThree, so the two cannot be told apart by value.
     */
    public static int learnPlanTypeThreeB = 3;

    /**
     * Unlike the other paths it begins with a slash, so joined to a baseUrl ending in a slash it
     * yields two consecutive slashes.
     */
    public static String bookResourceOrderListPath  = "/v1/bookResourceOrder/list";

    public static String newFeedbackAddPath = "v1/newFeedback/add";

    public static String couponTypePath = "v1/couponDetail/queryCouponType";

    /**
     * Same string as bookPathPrefix.
     */
    public static String bookPathPrefixAlt = "v1/book/";

    public static String shortUrlPath = "v1/shortUrl/longUrl";

    public static String classStudentsListPath = "classStudents/list";
    public static String classStudentsAddPath = "classStudents/add";

    public static String arQuestionListPath = "arquestion/list";
    /**
     * %d is a String.format integer placeholder that must be filled before use.
     */
    public static String arQuestionYearListPath = "arquestion/%d/year/list";

    /**
     * Used by AccountApi.logoff, which appends the token as a query parameter.
     */
    public static String logoffPath = "app/account/logoff.json";
}
