package ilib.server.parser;

import ilib.server.persistence.entity.GridExecution;

import java.util.List;

public abstract class AbstractJobOutputParser {
    /**
     * Matched with String.matches, so the whole line must have this form; the subclass reads the
     * text after the second '=' as the percent value.
     */
    protected static final String VAL_LINE_REGEX = "VAL=\\d*=\\d*$";

    /**
     * Substrings are checked in this order and the first hit wins. Null means the error is not
     * recognised and the caller keeps the generic message.
     */
    private String translateCmdLineError(String errorToTranslate) {
        if (errorToTranslate == null) {
            return null;
        } else if (errorToTranslate.contains("License check failed")) {
            return "Licensing error:\nThe LigandScout installation that is used by the LigandScout Server instance " +
                    "is not activated!";
        } else if (errorToTranslate.contains("Could not load chemical feature definitions")) {
            return "The LigandScout command-line tools failed to read 'chemicalFeatureDefinitions.xml', which is an " +
                    "essential file. Please check the LigandScout installation on the connected remote cluster.";
        } else if (errorToTranslate.contains("Halogen bond feature not supported")) {
            return "At least one of the used pharmacophores contains a halogen bond feature, which is not supported " +
                    "by all of the selected databases." +
                    "Screening is therefore not possible. Please update your database(s) or use pharmacophores " +
                    "without halogen bond features.";
        }

        return null;
    }

    public String constructErrorMessageFromGridExecutions(List<? extends GridExecution> gridExecutions) {
        StringBuilder errorMessageBuilder = new StringBuilder(
                "Job could not be finished successfully. Errors during scheduler executions ");
        for (GridExecution gridExecution : gridExecutions) {
            if (gridExecution.getErrorMessage() != null) {
                String translatedError = translateCmdLineError(gridExecution.getErrorMessage());
                if (translatedError != null) {
                    // One recognised error replaces the whole message, including scheduler ids
                    // already collected.
                    return translatedError;
                }
                errorMessageBuilder.append(gridExecution.getSchedulerId()).append(", ");
            }
        }
        // Drops the ", " left after the last appended scheduler id.
        errorMessageBuilder.setLength(errorMessageBuilder.length()-2);
        errorMessageBuilder.append(".");
        return errorMessageBuilder.toString();
    }
}
