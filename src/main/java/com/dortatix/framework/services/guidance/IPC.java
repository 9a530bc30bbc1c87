/*
 * Shared names for talking to the guidance service: enums for the target app baseline, why a guide
 * finished, which finish view appears and which action the user picked. Alongside them are request
 * codes, a session-start action string and the string keys naming each guide-level and step-level
 * field. Nothing here holds state. Both sides must use the same string values for a message to be
 * read.
 */
package com.dortatix.framework.services.guidance;

public class IPC
{
    public enum Baseline
    {
        Settings,
        Phone,
        Messages,
        FileManager,
        Browser
    }

    public enum FinishGuideViewType
    {
        GuideCompleted,
        Oops,
        None
    }

    public enum FinishGuideReason
    {
        GuideCompleted,
        MistakenlyClicked,
        OtherAppInterrupt,
        BackButton,
        HomeOrRecentAppsPressed,
        Timeout,
        MenuExitButton,
        MissingPermission
    }

    public enum FinishGuideSelectedAction
    {
        ExitHere,
        ReturnToApp,
        RestartGuide
    }

    public static class request
    {
        /**
         * RUN_GUIDE_ME is 1 and RUN is 0, so the two request codes stay distinct.
         */
        public static final Integer RUN_GUIDE_ME = 1;

        public static final Integer RUN = 0;
    }

    public static class GuideActions
    {
        /**
         * The action string that starts a session; sender and receiver must match it exactly.
         */
        public static final String START_SESSION = "action.accessibility.service.startSession";
    }

    /**
     * Keys for guide-level fields; changing a value breaks any reader still using the old key.
     */
    public static class GuideConstants
    {
        public static final String Settings = "Settings";

        public static final String NAME = "name";

        public static final String DATA = "data";

        public static final String INSTRUCTIONS = "instructions";
        public static final String BASELINE = "baseline";
        public static final String SESSION_PARAMS = "sessionParams";
        public static final String GUIDE_EVENT = "guideEvent";
        public static final String GUIDE_COMPLETE_DIALOG_PARAMS = "guideCompleteDialogParams";
        public static final String OOPS_CLICK_DIALOG_PARAMS = "oopsClickDialogParams";
        public static final String STEP_TIMEOUT = "stepTimeout";
        public static final String FINISH_GUIDE_REASON = "finishGuideReason";
        public static final String FINISH_GUIDE_SELECTED_ACTION = "finishGuideSelectedAction";
        public static final String PROMPTED_FINISH_VIEW = "promptedFinishView";
        public static final String PERFORMED_STEPS = "performedSteps";
        public static final String FOCUSED_AREA_COLOR = "focusedAreaColor";
        public static final String MENU_PARAMS = "menuParams";
        public static final String DEVICE_SUPPORTED_PACKAGES = "deviceSupportedPackages";
        public static final String FONT_PATH = "fontPath";
        /**
         * The constant's name differs from its key, which is displayCutoutHeight.
         */
        public static final String DISPLAY_CUTOUT = "displayCutoutHeight";
        public static final String SHOW_INSTRUCTIONS_BOX_ON_GUIDE_END = "showInstructionsBoxOnGuideEnd";
        public static final String SUPPORTED_PACKAGE_NAMES = "supportedPackageNames";
    }

    /**
     * Keys for the fields of a single guide step, read separately from the guide-level keys above.
     */
    public static class StepConstants
    {
        public static final String NUMBER_OF_PARENTS = "numberOfParents";
        public static final String ENTRY_NAME = "entryName";
        public static final String ENTRY_ORDER_NUMBER = "entryOrderNumber";
        public static final String ORDER = "order";
        public static final String ENTRY_TYPE = "entryType";
        public static final String IS_SKIPPABLE_STEP = "isSkippableStep";
        public static final String HAS_NEXT_BUTTON = "hasNextButton";
        public static final String ELEMENT_CONTAIN_ENTRY_NAME = "elementContainEntryName";
        public static final String OPERATING_SYSTEM_VERSION = "operatingSystemVersion";
        public static final String FINISH_GUIDE = "finishGuide";
        public static final String FORCE_MAX_WIDTH = "forceMaxWidth";
        public static final String INSTRUCTION_BOX_POSITION = "instructionBoxPosition";
        public static final String SKIP_WHERE_TEXT = "skipWhereText";
        public static final String INSTRUCTION = "instruction";
    }
}
