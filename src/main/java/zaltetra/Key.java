package zaltetra;

/**
 * Identifiers of the paths, patterns and values that the parameterisation keeps.
 */
public enum Key {
    IN_ANALYSIS, IN_TRAINING, IN_EVAL, GT_DIR, OUTPUT_DIR, VALIDATION_DIR, CLASSIFIER_NAME,
    OLD_CLASSIFIER_NAME, PIXSIZE, THRDIAM, OPERATOR
}
