package zaltetra;

/**
 * The running modes of ZalteTra, with the input and output paths they read and
 * the texts of the start button.
 */
public enum RunningMode {
    ANALYSIS(Key.IN_ANALYSIS, Key.OUTPUT_DIR, "Analyze", "Analyzing...", "Analysis finished"),
    TRAINING(Key.IN_TRAINING, Key.CLASSIFIER_NAME, "Train", "Training...", StrDefs.FINISHED_T),
    VALIDATION(Key.IN_EVAL, Key.VALIDATION_DIR, "Validate", "Validating...", "Validation finished"),
    PURITY(Key.IN_ANALYSIS, Key.OUTPUT_DIR, "Purity", "Computing purity...", "Purity finished");

    private final Key dirIn;
    private final Key dirOut;
    private final String start;
    private final String running;
    private final String finished;

    RunningMode(Key dirIn, Key dirOut, String start, String running, String finished) {
        this.dirIn = dirIn;
        this.dirOut = dirOut;
        this.start = start;
        this.running = running;
        this.finished = finished;
    }

    /** @return the key of the input images' folder */
    public Key dirIn() {
        return dirIn;
    }

    /** @return the key of the folder (or file beside which) results are written */
    public Key dirOut() {
        return dirOut;
    }

    public String startStr() {
        return start;
    }

    public String runStr() {
        return running;
    }

    public String finishedStr() {
        return finished;
    }
}
