package iaik.smime.ess;

/**
 * Thrown to indicate a MLExpansionHistoryOverflowException.
 */
public class MLExpansionHistoryOverflowException extends ESSRuntimeException {

    /**
     * The list of processed MLData.
     */
    private MLData[] mlData;


    /**
     * Constructs a MLExpansionHistoryOverflowException with no detail message.
     *
     * @param mlData the list of processed MLData.
     */
    public MLExpansionHistoryOverflowException(MLData[] mlData) {
      // Keeps the array reference as given; callers see the list that was being processed when the
      // limit was passed.
      this.mlData = mlData;
    }

    /**
     * Constructs a MLExpansionHistoryOverflowException with the specified detail message.
     * A detail message is a String that describes this particular exception.
     *
     * @param message a String that contains a detailed message.
     *
     * @param mlData the list of processed MLData.
     */
    public MLExpansionHistoryOverflowException(String message, MLData[] mlData) {
      super(message);
      this.mlData = mlData;
    }

    /**
     * Get the list of processed MLData.
     */
    public MLData[] getMLDataList() {
      return mlData;
    }

}
