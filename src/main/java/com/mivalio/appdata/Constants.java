/*
 * Central constants for the app: plain values for timing buffers, MIME types and date patterns,
 * plus nested enums that map backend integer codes to string, color, view and layout resource ids.
 * Each lookup method scans values() in declaration order and returns the first match. When nothing
 * matches, it returns a fallback constant or id instead of throwing. TaskStatus reads the package
 * name through AppManager while the enum class initializes, so AppManager's context must be
 * available before TaskStatus is first touched. StatusDescription.CUSTOM carries a mutable
 * message, and because enum constants are process-wide singletons, that message is shared by every
 * caller.
 */
package com.mivalio.appdata;

import android.app.Activity;
import android.content.Context;

import com.mivalio.R;

@SuppressWarnings("SpellCheckingInspection")
public interface Constants {

    /**
     * Interface fields are implicitly public static final, so primitive and String values here are
     * compile-time constants inlined into the classes that use them; changing one means
     * recompiling those callers too.
     */
    String EMPTY_STRING = "";
    String SPACE = " ";
    String EMPTY_JSON = "{}";
    String REQUEST_BODY = "Request Body :: ";
    int WAITING_SCREEN_HIT_BUFFER_TIME = 30;
    int SOS_RETRY_TIME = 5;
    int SOS_TOTAL_TIME = 7;
    int END_TIME_BUFFER = 15;
    int START_TIME_BUFFER = 15;
    int SCHEDULE_TIME_BUFFER = 5;
    int SCHEDULED_STATUS = 21;
    /**
     * 15 * 60 * 1000 = 900000, which is 15 minutes in milliseconds and agrees with
     * START_TIME_BUFFER's 15; the product is far below Integer.MAX_VALUE, so int arithmetic does
     * not overflow.
     */
    int START_TIME_BUFFER_IN_MILLISECONDS = 15 * 60 * 1000;
    int SEARCH_INTERVAL = 800;
    double EMPTY_DOUBLE = 0.0;
    double MAP_UPDATED_LOCATION_DIFFERENCE = 5.0;
    double MAP_CURRENT_DISTANCE_CHECK = -1.0;
    int CHANGE_PHONE = 555;
    int VERTICAL_VALUE_FOR_PICK_DEL = 0;
    int VERTICAL_VALUE_FOR_TAXI = 1;
    int VERTICAL_VALUE_FOR_MULTIPLE_CATEGORY = 2;

    /**
     * Matches one HTML tag: a '<', then any run of double-quoted text, single-quoted text or
     * single characters that are neither quotes nor '>', then '>'. A '>' inside quotes does not
     * end the match, so <a title="x>y"> is matched whole rather than stopping after x.
     */
    String HTML_TAG_PATTERN = "<(\"[^\"]*\"|'[^']*'|[^'\">])*>";
    String MIME_TYPE_TXT = "text/plain";
    String MIME_TYPE_PDF = "application/pdf";
    String MIME_TYPE_GOOGLE_PDF = "application/vnd.google-apps.spreadsheet";
    String MIME_TYPE_GOOGLE_PRESENTATION_PDF = "application/vnd.google-apps.presentation";
    String MIME_TYPE_IMAGE_PNG = "image/png";
    String MIME_TYPE_IMAGE_JPEG = "image/jpeg";
    String MIME_TYPE_DOC = "application/msword";
    String MIME_TYPE_DOCX = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
    String MIME_TYPE_XLS = "application/vnd.ms-excel";
    String MIME_TYPE_XLSX = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
    /**
     * Both strings denote CSV, so a check for CSV content has to accept either value.
     */
    String MIME_TYPE_CSV_1 = "text/csv";
    String MIME_TYPE_CSV_2 = "text/comma-separated-values";
    String MIME_TYPE_PPT = "application/vnd.ms-powerpoint";
    String MIME_TYPE_PPTX = "application/vnd.openxmlformats-officedocument.presentationml.presentation";

    enum AppStatus {
        IN_FOREGROUND, IN_BACKGROUND
    }

    /**
     * Each constant holds a string resource id, except CUSTOM, whose -1 sentinel means its text
     * comes from setMessage. RUNTIME_ERROR and UNKNOWN_ERROR_OCCURRED resolve to the same
     * resource.
     */
    enum StatusDescription {
        CUSTOM(-1), NONE(R.string.empty), HTTP_ERROR(R.string.http_error),
        CONNECTION_REFUSED(R.string.connection_refused_error),
        SSL_HANDSHAKE_FAILED(R.string.ssl_handshake_error),
        NO_INTERNET(R.string.not_connected_to_internet_text),
        SOCKET_TIMED_OUT(R.string.remote_server_failed_error),
        CONNECTION_TIMED_OUT(R.string.connection_timed_out_error),
        NO_HTTP_RESPONSE(R.string.remote_server_could_not_respond),
        PARSING_ERROR(R.string.an_error_was_procured_while_parsing),
        RUNTIME_ERROR(R.string.an_unexpected_error_occurred),
        UNKNOWN_ERROR_OCCURRED(R.string.an_unexpected_error_occurred),
        CONNECTION_RESET_BY_PEER(R.string.connection_reset_error),
        UNEXPECTED_END_OF_STREAM(R.string.unexpected_end_stream);
        private final int resourceId;
        /**
         * Not final and set on a singleton: a setMessage on CUSTOM is seen by every later
         * getMessage on CUSTOM, across threads and screens. It is only read when resourceId is -1,
         * so setting it on any other constant has no visible effect.
         */
        private String message;

        StatusDescription(int resourceId) {
            this.resourceId = resourceId;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        /**
         * A null context short-circuits to the fixed English text "Parsing Error" for every
         * constant. CUSTOM returns the stored message, which stays null until setMessage has been
         * called. All other constants resolve their resource through the context.
         */
        public String getMessage(Context context) {
            if (context == null) {
                return "Parsing Error";
            }
            if (resourceId == -1) {
                return message;
            } else {
                return context.getString(resourceId);
            }
        }
    }

    /**
     * Backend task-state codes run from -1 to 20 with 5 unused, so code 5 resolves to NONE.
     * Several codes share labels or colors: FAILED and FAILED_v2, SUCCESSFUL and SUCCESSFUL_v2,
     * and IGNORED and START_END share a label.
     */
    enum TaskStatus {
        NONE(-1, R.string.empty, R.color.transparent),
        ASSIGNED(0, R.string.assigned_text, R.color.status_assigned),
        STARTED(1, R.string.started_text, R.color.status_started),
        SUCCESSFUL(2, R.string.successful_text, R.color.status_successful),
        FAILED(3, R.string.failed_text, R.color.status_failed),
        ARRIVED(4, R.string.arrived_text, R.color.status_in_progress),
        /**
         * This label is chosen once, when TaskStatus is first loaded, from the app's package name.
         */
        UNASSIGNED(6,
                (AppManager.getInstance().getContext().getPackageName().contains("ecommerce") ?
                        R.string.placed : R.string.unassigned_text), R.color.status_unassigned),
        ACCEPTED(7, R.string.accepted_text, R.color.status_accepted),
        DECLINED(8, R.string.declined_text, R.color.status_declined),
        CANCELED(9, R.string.canceled_text, R.color.status_failed),
        DELETED(10, R.string.deleted_text, R.color.status_deleted),
        IGNORED(11, R.string.ignored_text, R.color.status_declined),
        SEEN_BY_AGENT(12, R.string.seen_by_agent, R.color.status_assigned),
        FAILED_v2(13, R.string.failed_text, R.color.status_failed),
        CANCEL(14, R.string.cancel_text, R.color.status_failed),
        SUCCESSFUL_v2(15, R.string.successful_text, R.color.status_successful),
        ASSIGNING(16, R.string.assigning_text, R.color.status_assigned),
        SCHEDULED(17, R.string.scheduled_text, R.color.status_unassigned),
        IN_PROGRESS(18, R.string.in_progress_text, R.color.status_started),
        UNFULFILLED(19, R.string.unfulfilled_text, R.color.status_declined),
        START_END(20, R.string.ignored_text, R.color.status_successful);

        /**
         * value is the backend code matched by both lookups; passiveResourceId is the label
         * string; colorResourceId is the status color.
         */
        public final int value;
        public final int passiveResourceId;
        final int colorResourceId;

        TaskStatus(int value, int passiveResourceId, int colorResourceId) {
            this.value = value;
            this.passiveResourceId = passiveResourceId;
            this.colorResourceId = colorResourceId;
        }

        /**
         * Unknown codes yield NONE rather than null, so callers can read its fields directly; for
         * example 5 or 99 both give NONE with an empty label and a transparent color.
         */
        public static TaskStatus getTaskStatusByValue(int value) {
            TaskStatus taskStatus = null;
            for (TaskStatus status : TaskStatus.values()) {
                if (status.value == value) {
                    taskStatus = status;
                    break;
                }
            }
            return taskStatus == null ? NONE : taskStatus;
        }

        /**
         * The fallback differs from getTaskStatusByValue: an unmatched code returns
         * status_started, not NONE's transparent color. So getColorRes(5) gives status_started,
         * while getColorRes(-1) matches NONE and gives transparent.
         */
        public static int getColorRes(int value) {
            for (TaskStatus status : TaskStatus.values()) {
                if (status.value == value) {
                    return status.colorResourceId;
                }
            }
            return R.color.status_started;
        }
    }

    enum TaskType {
        NONE(-1, R.string.empty),
        PICK_UP(0, R.string.pick_up),
        DELIVERY(1, R.string.delivery),
        MOBILE_WORKFORCE(2, R.string.mobile_workforce_text),
        APPOINTMENT(3, R.string.appointment_text);

        public final int value;
        final int resourceId;

        TaskType(int value, int resourceId) {
            this.value = value;
            this.resourceId = resourceId;
        }

        /**
         * Same scan as TaskStatus; an unmatched code such as 7 yields NONE.
         */
        public static TaskType getTaskByValue(int value) {
            TaskType taskType = null;
            for (TaskType type : TaskType.values()) {
                if (type.value == value) {
                    taskType = type;
                    break;
                }
            }
            return taskType == null ? NONE : taskType;
        }

        /**
         * Returns the label resource id for the code, or 0 when no type matches. 0 is not a valid
         * Android resource id, so calling getString with it throws Resources.NotFoundException;
         * callers must check for 0 first.
         */
        public static int getTaskType(int value) {
            int resId = 0;
            for (TaskType type : TaskType.values()) {
                if (type.value == value) {
                    resId = type.resourceId;
                    break;
                }
            }
            return resId;
        }
    }


    /**
     * Distinct integer codes 1 to 12, one per notification kind; comparing against a received flag
     * only works while the values stay unique.
     */
    interface NotificationFlags {
        int JOB_ASSIGN = 1;
        int REASSIGN = 2;
        int TASK_REMINDER = 3;
        int JOB_DELETED = 4;
        int BUILD_UPDATE = 5;
        int TASK_UPDATE = 6;
        int FLEET_STATUS_CHANGED = 7;
        int SILENT_REFRESH = 8;
        int WAKEFUL_NOTIFICATION = 9;
        int RESTART_LOCATION_SERVICES = 10;
        int MARK_ONLINE = 11;
        int JOB_SUCCESS = 12;
    }

    interface NextActivity {
        String SHOW_ONBOARDING = "show_onboarding";
    }

    interface HistoryTaskType {
        String STATE_CHANGED = "state_changed";
        String TASK_ASSIGNMENT = "task_assignment";
    }

    enum UpdateMode {
        FLEXIBLE, IMMEDIATE
    }

    interface LocationPriority {
        int LOW = 0;
        int BALANCED = 1;
        int BEST = 2;
    }

    interface TimeRange {
        long LOCATION_REFRESH_INTERVAL = 5000;
        long LOCATION_FASTEST_INTERVAL = 3000;
        long LOCATION_FETCH_INTERVAL = 1000;
    }

    interface BroadcastFilters {
        String REFRESH_ETA = "refresh_eta";
        String CHANGE_PASSWORD = "from_change_password";
        String ON_BOARDING = "from_on_boarding";
        String REFRESH_SCREEN = "refresh_screen";
    }

    /**
     * States of an async action, each paired with a status string resource. The RETRYING_*
     * constants all share one message.
     */
    enum ActionEvent {
        NONE(R.string.empty),
        FAILED(R.string.failed_text),
        SUCCESSFUL(R.string.successful_text),
        LOADING(R.string.loading_text),
        UPLOADING(R.string.uploading),
        UPDATING(R.string.changing),
        DELETING(R.string.deleting),
        FAILED_TO_LOAD(R.string.failed_to_load),
        FAILED_TO_UPLOAD(R.string.failed_to_upload),
        FAILED_TO_UPDATE(R.string.failed_to_update),
        FAILED_TO_DELETE(R.string.failed_to_delete),
        RETRYING_TO_LOAD(R.string.retrying),
        RETRYING_TO_UPLOAD(R.string.retrying),
        RETRYING_TO_UPDATE(R.string.retrying),
        RETRYING_TO_DELETE(R.string.retrying),
        SUCCESSFULLY_LOADED(R.string.loaded),
        SUCCESSFULLY_UPLOADED(R.string.uploaded),
        SUCCESSFULLY_UPDATED(R.string.updated),
        SUCCESSFULLY_DELETED(R.string.deleted_text);

        private final int message;

        ActionEvent(int message) {
            this.message = message;
        }

        /**
         * mContext must be non-null; unlike StatusDescription.getMessage there is no null branch,
         * so a null throws NullPointerException.
         */
        public String getMessage(Activity mContext) {
            return mContext.getString(message);
        }

        /**
         * Plain negation of isProcessing, so LOADING, NONE, every FAILED_* and every
         * SUCCESSFULLY_* state count as idle.
         */
        public boolean isIdle() {
            return !isProcessing();
        }

        /**
         * True only for UPLOADING, UPDATING, DELETING and the four RETRYING_* states; LOADING is
         * not listed, so LOADING.isProcessing() is false.
         */
        boolean isProcessing() {
            return ((this == UPLOADING) || (this == UPDATING) || (this == DELETING) ||
                    (this == RETRYING_TO_LOAD) || (this == RETRYING_TO_UPLOAD) ||
                    (this == RETRYING_TO_UPDATE) || (this == RETRYING_TO_DELETE));

        }

    }

    interface PREFILL_DATA {
        int NOT_FILL = 0;
        int FILL = 1;
        int FILL_AND_HIDE = 2;
    }

    /**
     * Codes skip 5 and 6, so ALTERNATE_DAYS is 7 and not the next number after FORTNIGHTYLY.
     */
    interface RecurringCycle {
        int DAILY = 0;
        int WEEKLY = 1;
        int MONTHLY = 2;
        int YEARLY = 3;
        int FORTNIGHTYLY = 4;
        int ALTERNATE_DAYS = 7;
    }

    interface WayPointCycle {
        int MULTIPICK_MULTIDEL = 0;
        int SINGLEPICK_MULTIDEL = 1;
        int SINGLEPICK_SINGLEDEL = 2;
        int MULTIPICK_SINGLEDEL = 3;
        int ONLY_MULTIPICK = 4;
        int ONLY_MULTIDEL = 5;
    }

    interface GoogleMapsNavigationModes {
        String DRIVING = "d";
        String WALKING = "w";
        String BICYCLING = "b";
    }

    /**
     * SimpleDateFormat-style patterns: HH is a 24-hour hour, while hh with aa is a 12-hour hour
     * plus an AM/PM marker. In STANDARD_DATE_FORMAT_TZ, 'T' and 'Z' are quoted literals, so no
     * zone offset is parsed or written; the formatter's own time zone applies. BACKEND_PICKUP_TIME
     * and DATE_FORMAT_RECURRENCE_TASK are identical patterns.
     */
    interface DateFormat {
        String STANDARD_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
        String END_USER_DATE_FORMAT = "dd MMM, yyyy, hh:mm aa";
        String END_USER_DATE_FORMAT2 = "dd MMM yyyy, hh:mm aa";
        String END_USER_DATE_FORMAT3 = "dd MMM, yyyy";
        String BACKEND_PICKUP_TIME = "MM/dd/yyyy hh:mm aa";
        String STANDARD_DATE_FORMAT_12 = "yyyy-MM-dd hh:mm aa";
        String TIME_FORMAT_12 = "hh:mm aa";
        String TIME_FORMAT_24 = "HH:mm:ss";
        String STANDARD_DATE_FORMAT_TZ = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
        String ONLY_DATE = "yyyy-MM-dd";
        String DATE_FORMAT_RECURRENCE_TASK = "MM/dd/yyyy hh:mm aa";
    }

    interface ImageType {
        int BOTH = 0;
        int CAMERA_ONLY = 1;
        int GALLERY_ONLY = 2;
    }

    interface RegistrationStatus {
        int VERIFIED = 1;
        int OTP_PENDING = 2;
        int OTP_VERIFIED = 3;
        int VERIFICATION_PENDING = 4;
        int REJECTED = 5;
        int RESUBMIT_VERIFICATION = 6;
        int ACKNOWLEDGMENT_PENDING = 8;
    }

    interface LayoutType {
        int PICKUP_DELIVERY = 0;
        int APPOINTMENT = 1;
        int FOS = 2;
        int PICKUP = 3;
        int DELIVERY = 4;
    }

    /**
     * Pairs a directory name with a file extension. IMAGE_FILE and DOCUMENTS have an empty
     * extension, so any suffix has to come from the file name itself.
     */
    enum FileType {
        LOG_FILE("logs", ".log"),
        IMAGE_FILE("snapshots", ""),
        GENERAL_FILE("public", ".txt"),
        DOCUMENTS("Document", ""),
        PRIVATE_FILE("system", ".sys");

        final String extension;
        public final String directory;

        FileType(String directory, String extension) {
            this.extension = extension;
            this.directory = directory;
        }
    }

    enum NLevelImageStyles {
        SMALL(1, ""),
        MEDIUM(2, ""),
        LARGE(3, ""),
        NONE(4, "");

        public final int appStyleValue;
        final String appStyleFont;

        NLevelImageStyles(int appStyleValue, String appStyleFont) {
            this.appStyleValue = appStyleValue;
            this.appStyleFont = appStyleFont;
        }

        /**
         * Unmatched values, for example 5, fall back to NONE's font.
         */
        public static String getAppFontByValue(Context context, int value) {
            NLevelImageStyles imageStyle = null;
            for (NLevelImageStyles style : NLevelImageStyles.values()) {
                if (style.appStyleValue == value) {
                    imageStyle = style;
                    break;
                }
            }
            return imageStyle == null ? NONE.appStyleFont : imageStyle.appStyleFont;
        }
    }

    enum NLevelButtonType {
        ADD_BUTTON(1, R.id.tvAddRemoveButton),
        ADD_AND_REMOVE_BUTTON(2, R.id.llButtonsLayout),
        HIDDEN_BUTTON(4, 0);

        public final int buttonValue;
        final int buttonId;

        NLevelButtonType(int buttonValue, int buttonId) {
            this.buttonValue = buttonValue;
            this.buttonId = buttonId;
        }

        /**
         * Values are 1, 2 and 4. An unmatched value such as 3 falls back to HIDDEN_BUTTON's id, 0,
         * which is the same result as passing 4. Since 0 is not a valid view id, callers should
         * treat it as "no button".
         */
        public static int getButtonIdByValue(int value) {
            NLevelButtonType buttonType = null;
            for (NLevelButtonType type : NLevelButtonType.values()) {
                if (type.buttonValue == value) {
                    buttonType = type;
                    break;
                }
            }
            return buttonType == null ? HIDDEN_BUTTON.buttonId : buttonType.buttonId;
        }
    }

    /**
     * LIST_LAYOUT and MENU_LAYOUT point at the same layout resource, so they render alike.
     */
    enum NLevelLayoutType {
        LIST_LAYOUT(1, R.layout.item_view_list_nlevel),
        BANNER_LAYOUT(2, R.layout.item_view_banner_nlevel),
        MAP_LAYOUT(3, R.layout.item_view_map_nlevel),
        MENU_LAYOUT(4, R.layout.item_view_list_nlevel),
        GRID_LAYOUT(5, R.layout.item_view_grid_nlevel);

        public final int layoutValue;
        public final int layoutMode;

        NLevelLayoutType(int layoutValue, int layoutMode) {
            this.layoutValue = layoutValue;
            this.layoutMode = layoutMode;
        }

        /**
         * Unmatched values fall back to the list layout; for example 6 or 0 both give
         * item_view_list_nlevel.
         */
        public static int getLayoutModeByValue(int value) {
            NLevelLayoutType layoutType = null;
            for (NLevelLayoutType type : NLevelLayoutType.values()) {
                if (type.layoutValue == value) {
                    layoutType = type;
                    break;
                }
            }
            return layoutType == null ? LIST_LAYOUT.layoutMode : layoutType.layoutMode;
        }
    }

    interface AWSFolder {
        String TASK_IMAGES = "task_images";
        String TASK_AUDIOS = "task_audios";
        String TASK_DOCS = "task_docs";
        String ACKNOWLEDGEMENT_IMAGES = "acknowledgement_images";
    }

    /**
     * Backend codes 2, 4 and 8 are distinct powers of two. STRIPE and BRAINTREE both use the card
     * string as their payment mode, so the two can't be told apart by that label.
     */
    enum PaymentValue {
        NONE(-1, R.string.empty, R.string.empty),
        STRIPE(2, R.string.stripe, R.string.card),
        BRAINTREE(4, R.string.braintree, R.string.card),
        CASH(8, R.string.cash, R.string.cash);

        final int intValue; //corresponding backend value
        final int stringValue;
        final int paymentMode;

        PaymentValue(int value, int text, int paymentMode) {
            this.intValue = value;
            this.stringValue = text;
            this.paymentMode = paymentMode;
        }

        public static PaymentValue getPaymentByValue(int value) {
            PaymentValue paymentMethod = null;
            for (PaymentValue type : PaymentValue.values()) {
                if (type.intValue == value) {
                    paymentMethod = type;
                    break;
                }
            }
            return paymentMethod == null ? NONE : paymentMethod;
        }

        /**
         * The int intValue is widened to long for the comparison, and only an exact code matches.
         * A combined value such as 10 (2 | 8) matches no constant and returns NONE's empty string.
         * context must be non-null, because getMessage calls getString on it.
         */
        public static String getPymentModeByLongValue(Context context, long value) {
            PaymentValue paymentMethod = null;
            for (PaymentValue type : PaymentValue.values()) {
                if (type.intValue == value) {
                    paymentMethod = type;
                    break;
                }
            }

            if (paymentMethod == null) {
                return getMessage(context, NONE.paymentMode);
            } else {
                return getMessage(context, paymentMethod.paymentMode);
            }
        }

        private static String getMessage(Context context, int paymentMode) {
            return context.getString(paymentMode);
        }
    }

    /**
     * Long mirrors of PaymentValue's codes. WALLET is 2147483648 = 2^31, one more than
     * Integer.MAX_VALUE, so it needs a long and cannot equal any int intValue;
     * getPymentModeByLongValue(WALLET) therefore returns NONE's empty label.
     */
    interface PaymentValues {
        long STRIPE = 2;
        long BRAINTREE = 4;
        long CASH = 8;
        long WALLET = 2147483648L;
    }

    interface GoogleApiResultStatus {
        String ZERO_RESULTS = "ZERO_RESULTS";
        String REQUEST_DENIED = "REQUEST_DENIED";
        String OK = "OK";
    }

    interface MapPlanType {
        int STANDARD = 1;
        int PREMIUM = 2;
    }

    interface MapType {
        int JUNGLE_MAPS = 0;
        int HERE_MAPS = 1;
        int GOOGLE_MAPS = 2;
        int MAPBOX = 3;
    }

    interface DistanceType {
        String KM = "KM";
        String MILE = "MILE";
    }

    interface SocialLogin {
        int FACEBOOK = 1;
        int GOOGLE = 2;
    }

    interface Symbol {
        /**
         * An HTML fragment whose leading space separates the red asterisk from the label text. It
         * only shows as a red star when rendered as HTML, for example through Html.fromHtml; set
         * as plain text, the tags appear literally.
         */
        String MANDATORY_SYMBOL = " <font color=\"red\">*</font>";
    }
}
