/*
 * Holds the string constants that name the app's saved preferences, the extras passed between
 * activities in Intents, and stored setting values, so that every reader and writer of a value
 * uses the same key text. The class has only static final fields and carries no state.
 */
package gov.drasato.rocv;

public final class ROCV {

    // SharedPreference keys
    public static final String PREF_NAME = "UserName";
    public static final String PREF_BRANCH = "Branch";
    public static final String PREF_IMAGEMODE = "ImageMode";
    /**
     * ROCVApplication.onCreate reads this key as the _id of a row in the sets table to restore the
     * current VehicleSet.
     */
    public static final String PREF_SET = "SelectedSetID";
    public static final String PREF_VD_LENGTH = "VehicleDiscLength";
    public static final String PREF_TC_LENGTH = "TimedChallengeLength";
    public static final String PREF_TC_TIME = "TimedChallengeTimeLimit";

    // Intent extra keys
    public static final String INTEXTRA_VS_ID = "VehicleSet.ID";
    public static final String INTEXTRA_VS_NAME = "VehicleSet.Name";
    public static final String INTEXTRA_VS_AUTHOR = "VehicleSet.Author";
    public static final String INTEXTRA_VS_DATE = "VehicleSet.DateCreated";
    public static final String INTEXTRA_VS_NOTE = "VehicleSet.Note";
    public static final String INTEXTRA_VS_PROTECTED = "VehicleSet.Protected";
    public static final String INTEXTRA_VS_ITEMS = "VehicleSet.Items";
    /**
     * These two keys are unprefixed, so the sending and receiving activities must use these
     * constants and not literal text.
     */
    public static final String INTEXTRA_EDIT_MODE = "Mode";
    public static final String INTEXTRA_EDIT_SET = "Set";

    // Setting keys
    public static final String SETTING_SETUP_COMPLETE = "SetupComplete";
    public static final String SETTING_FB_ATTEMPTED = "FeedbackAttempted";
    public static final String SETTING_FB_CORRECT = "FeedbackCorrect";
    public static final String SETTING_FB_COMPLETED ="FeedbackCompleted";
    public static final String SETTING_FB_PAUSE = "FeedbackPause";
    public static final String SETTING_FB_TYPE = "FeedbackType";
    public static final String SETTING_FB_TOTAL = "FeedbackTotal";
    public static final String SETTING_FB_PARAMS = "FeedbackParams";
    public static final String SETTING_EDIT_FORMAT = "SetEditFormat";

    // Saved Multi-tab values
    public static final String SETTING_STUDY_ASPECT = "CurAspect";
    public static final String SETTING_STUDY_ASPECT2 = "CompareAspect";
    public static final String SETTING_STUDY_VEHICLE = "CurVehicle";
    public static final String SETTING_STUDY_VEHICLE2 = "CurVehicle2";
    public static final String SETTING_STUDY_VIEW = "CurView";
    public static final String SETTING_STUDY_COMPARE = "StudyCompare";
    public static final String SETTING_STUDY_EXPLODED = "ExplodedSlot";
}
