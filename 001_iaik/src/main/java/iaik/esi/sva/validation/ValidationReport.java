package iaik.esi.sva.validation;

import iaik.esi.sva.SVAConstants.Status;
import iaik.esi.sva.SVAConstants.SubStatus;
import iaik.esi.sva.util.ReportUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A node in a tree of validation results; each report holds a status, a sub status, a message and
 * its child reports, and once flagged as critical its fields stop changing through the setters.
 */
public class ValidationReport {

    /** The status. */
    protected Status status;
    
    /** The sub status. */
    protected SubStatus subStatus;
    
    /** The validation name. */
    private String validationName;
    
    /** The message. */
    private String message;
    
    /** The long text. */
    private String longText;
    
    /** The critical error. */
    private boolean criticalError;
    
    /** The sub validation reports. */
    private List<ValidationReport> subValidationReports;
    
    /** The attachment. */
    private Object attachment;
    
    /**
     * Instantiates a new validation report.
     * 
     * @param validationName
     *            The validation name
     */
    public ValidationReport(String validationName) {
        this.validationName = validationName;
        this.subValidationReports = new ArrayList<ValidationReport>();
        // A fresh report starts as SUCCESS/SUCCESS with an empty message, so a check that never
        // sets a status reads as passed; longText and attachment stay null.
        this.status = Status.SUCCESS;
        this.subStatus = SubStatus.SUCCESS;
        this.message = "";
        this.criticalError = false;
    }

    /**
     * Instantiates a new validation report.
     *
     * @param validationName
     *            The validation name
     * @param status
     *            The status
     * @param subStatus
     *            The sub status
     * @param message
     *            The message
     */
    public ValidationReport(String validationName, Status status, SubStatus subStatus, String message) {
        // Chaining to the one-argument constructor gives this report its own empty child list;
        // children of any source report are never carried over.
        this(validationName);
        this.status = status;
        this.subStatus = subStatus;
        this.message = message;
    }

    /**
     * Sets the status.
     * 
     * @param status
     *            the status
     */
    public void setStatus(Status status) {
        // After setCriticalError every setter except addReport returns silently, so the first
        // critical result cannot be overwritten by later checks.
        if (criticalError) {
            return;
        }
        this.status = status;
    }

    /**
     * Gets the status.
     *
     * @return the status
     */
    public Status getStatus() {
        return status;
    }

    /**
     * Sets the sub status.
     *
     * @param subStatus
     *            the sub status
     */
    public void setSubStatus(SubStatus subStatus) {
        if (criticalError) {
            return;
        }
        this.subStatus = subStatus;
    }

    /**
     * Gets the sub status.
     *
     * @return the sub status
     */
    public SubStatus getSubStatus() {
        return subStatus;
    }
    
    /**
     * Sets the message.
     *
     * @param message
     *            the message
     */
    public void setMessage(String message) {
        if (criticalError) {
            return;
        }
        this.message = message;
    }
    
    /**
     * Gets the message.
     *
     * @return the message
     */
    public String getMessage() {
        return message;
    }

    /**
     * Gets the validation name.
     *
     * @return the validation name
     */
    public String getValidationName() {
        return validationName;
    }

    /**
     * Sets the validation name.
     *
     * @param validationName
     *            the new validation name
     */
    public void setValidationName(String validationName) {
        if (criticalError) {
            return;
        }
        this.validationName = validationName;
    }

    /**
     * Gets the sub validation reports.
     * 
     * @return the sub validation reports
     */
    public List<ValidationReport> getSubValidationReports() {
        // The live list is returned, so changes made by callers alter this report's children
        // directly.
        return subValidationReports;
    }

    /**
     * Adds a ValidationReport.
     * 
     * @param report
     *            the report
     */
    public void addReport(ValidationReport report) {
        subValidationReports.add(report);
    }

    /**
     * Gets the string representation of this object and all of it's
     * ValidationReport objects.
     *
     * @return the string representation
     */
    public String toString() {
        return toString("");
    }

    /**
     * Gets the string representation of this object and all of it's
     * ValidationReport objects.
     *
     * @param prefix
     *            the prefix
     * @return the string representation
     */
    public String toString(String prefix) {
        // The sub status is printed only when it differs from SUCCESS, for example "Sig:
        // INVALID/TRY_LATER, msg: x" but "Sig: SUCCESS, msg: ".
        String s = prefix + validationName + ": " + status.toString()
                + ((subStatus.equals(SubStatus.SUCCESS)) ? "" : "/"
                        + subStatus.toString()) + ", msg: " + message + "\n";
        for (ValidationReport report : subValidationReports) {
            // Each level adds two spaces to the prefix, so the nesting depth shows as indentation.
            s += report.toString(prefix + "  ");
        }
        return s;
    }

    /**
     * Gets the attachment.
     * 
     * @return the attachment
     */
    public Object getAttachment() {
        return attachment;
    }

    /**
     * Sets the attachment.
     * 
     * @param attachment
     *            the attachment
     */
    public void setAttachment(Object attachment) {
        if (criticalError) {
            return;
        }
        this.attachment = attachment;
    }

    /**
     * Gets the long text.
     * 
     * @return the longText
     */
    public String getLongText() {
        return longText;
    }

    /**
     * Sets the long text.
     * 
     * @param longText the longText to set
     */
    public void setLongText(String longText) {
        if (criticalError) {
            return;
        }
        this.longText = longText;
    }
    
    /**
     * Sets the critical error flag.
     */
    public void setCriticalError() {
        // The flag cannot be cleared again; from here on the report is frozen apart from getting
        // new children.
        this.criticalError = true;
    }
    
    /**
     * Gets a report in the hierachy including all sub reports. Name based identification.
     * @param resultName
     *            The name to look for
     * @return the result with the specified name, null on not found
     */
    public ValidationReport getSpecificResult(String resultName) {
        // Depth-first, this node first, so with duplicate names the first match in pre-order is
        // returned; a null validationName here throws NullPointerException.
        if (this.validationName.equals(resultName)) {
            return this;
        }
        // otherwise we recurse
        for (ValidationReport subReport : this.subValidationReports) {
            ValidationReport validationReport = subReport.getSpecificResult(resultName);
            if (validationReport != null) {
                return validationReport;
            }
        }
        return null;
    }
    
    /**
     * Returns the trace of Report elements and subreports that are in a
     * failing state.
     * 
     * @return The failing trace
     */
    public ValidationReport getFailingTrace() {
        // A non-SUCCESS child under a SUCCESS parent is dropped, because the walk stops at the
        // first successful node on each branch.
        if (this.status == Status.SUCCESS) {
            return null;
        }

        // The trace is made of fresh copies without attachment or longText, so editing it never
        // touches the source tree.
        ValidationReport failingReport = new ValidationReport(this.validationName, this.status,
                this.subStatus, this.message);

        for (ValidationReport subReport : this.subValidationReports) {
            ValidationReport failingTrace = subReport.getFailingTrace();
            if (failingTrace != null) {
                failingReport.addReport(failingTrace);
            }
        }
        return failingReport;

    }
    
    /**
     * Gets a list of reports in the hierachy including all sub reports. Name based lookup.
     *
     * @param prefix
     *            The name prefix
     * @return the result by prefix
     */
    public List<ValidationReport> getResultStartWith(String prefix) {
        List<ValidationReport> list = new ArrayList<ValidationReport>();
        // Matches are collected flat in pre-order as childless copies, so the nesting of the
        // hierarchy is lost in the result.
        if (this.validationName.startsWith(prefix)) {
            list.add(new ValidationReport(this.validationName, this.status, this.subStatus,
                    this.message));
        }
        for (ValidationReport subReport : this.subValidationReports) {
            list.addAll(subReport.getResultStartWith(prefix));
        }
        return list;
    }
    
    /**
     * Gets a list of reports in the hierachy including all sub reports. Lookup
     * by the status of the report element.
     *
     * @param wantedStatus
     *            the wanted status
     * @return the result by status
     */
    public List<ValidationReport> getResultByStatus(Status wantedStatus) {
        List<ValidationReport> list = new ArrayList<ValidationReport>();
        if (this.status.equals(wantedStatus)) {
            list.add(new ValidationReport(this.validationName, this.status, this.subStatus,
                    this.message));
        }
        for (ValidationReport subReport : this.subValidationReports) {
            list.addAll(subReport.getResultByStatus(wantedStatus));
        }
        return list;
    }

    /**
     * Gets a list of reports in the hierachy including all sub reports. Lookup
     * by the substatus of the report element.
     *
     * @param wantedSubStatus
     *            the wanted sub status
     * @return the result by sub status
     */
    public List<ValidationReport> getResultBySubStatus(SubStatus wantedSubStatus) {
        List<ValidationReport> list = new ArrayList<ValidationReport>();
        if (this.subStatus.equals(wantedSubStatus)) {
            list.add(new ValidationReport(this.validationName, this.status, this.subStatus,
                    this.message));
        }
        for (ValidationReport subReport : this.subValidationReports) {
            list.addAll(subReport.getResultBySubStatus(wantedSubStatus));
        }
        return list;
    }
    
    /**
     * Gets the report with all subreports filtered by the given status. If the
     * status of this report does not equal the given one, null is returned.
     * 
     * @param filter
     *            the filter
     * @return the filtered report
     */
    public ValidationReport filterByStatus(Status filter) {
        // This check makes the top level return null on a mismatch; filterReport repeats the same
        // test for every descendant.
        if (this.status != filter) {
            return null;
        }
        return filterReport(filter, null);
    }

    /**
     * Gets a simple copy of all ValidationReport objects with the given status.
     * 
     * @param status
     *            The status
     * @param parent
     *            The parent report
     * @return This report element with simple copys of all sub reports that
     *         equal the given status.
     */
    private ValidationReport filterReport(Status status, ValidationReport parent) {
        ValidationReport result = null;

        // A child whose status differs is cut off together with its whole subtree, even where
        // deeper nodes match the filter; the parent argument is not read.
        if (this.status == status) {
            result = new ValidationReport(this.validationName, this.status, this.subStatus,
                    this.message);

            // recursion until no more sub reports
            for (ValidationReport child : this.subValidationReports) {
                ValidationReport filtered = child.filterReport(status, result);
                if (filtered != null) {
                    result.addReport(filtered);
                }
            }
        }
        return result;
    }

    /**
     * Writes a XML representation including all sub reports into the specified file.
     * 
     * @param destinationFile
     *            target file
     * @throws ParserConfigurationException
     *             on parsing errors
     * @throws TransformerException
     *             on transformation failure
     */
    public void toXMLFile(File destinationFile) throws ParserConfigurationException,
            TransformerException {

        // Parent directories are created only when the file is missing; the path is cut at the
        // last separator of the absolute path.
        if (!destinationFile.exists()) {
            String absolutePath = destinationFile.getAbsolutePath();

            File parentFile = new File(absolutePath.substring(0, absolutePath.lastIndexOf(File.separatorChar)));
            // create parent directories if needed
            parentFile.mkdirs();
        }
        
        // header
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
        Document doc = docBuilder.newDocument();
        
        // cancel on critical errors
        if (status == Status.INVALID
                && (subStatus == SubStatus.CONTROL_TIME_NOT_SLIDED
                        || subStatus == SubStatus.INVALID_SVA_CONFIGURATION || subStatus == SubStatus.NO_VALID_TIMESTAMPS_FOUND)) {
            // For these INVALID sub statuses no file is written at all, and the caller receives a
            // ParserConfigurationException in place of a report.
            throw new ParserConfigurationException("FAAAAAil");
        }

        // main status node
        Element root = doc.createElement(status.toString());
        doc.appendChild(root);

        Element subIndication = doc.createElement("SUBINDICATION");
        root.appendChild(subIndication);
        subIndication.setTextContent(subStatus.toString());

        Element time = doc.createElement("VerificationTime");
        root.appendChild(time);
        // This records the wall-clock time of writing the file, which is not the validation time
        // used by the checks.
        time.setTextContent(new Date().toString());

        // failing trace node
        if (status != Status.SUCCESS) {
            Element failtrace = doc.createElement("FailingTrace");
            root.appendChild(failtrace);
            // Because the root status equals the filter, this never returns null here; only the
            // chain of nodes sharing that status goes into FailingTrace.
            ValidationReport trace = filterByStatus(status);
            ReportUtil.convertToXMLStructure(trace, doc, failtrace);
        }

        // complete report node
        Element details = doc.createElement("DetailedReport");
        root.appendChild(details);

        ReportUtil.convertToXMLStructure(this, doc, details);
        
        // output to file
        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        Transformer transformer = transformerFactory.newTransformer();
        DOMSource source = new DOMSource(doc);
        StreamResult result = new StreamResult(destinationFile.getAbsolutePath());
        // With the default transformer the output has no indentation set; the target file is
        // overwritten.
        transformer.transform(source, result);
    }
}
