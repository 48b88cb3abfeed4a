/*
 * Keeps compressor water limits as a byte-array configuration value holding XML, and checks
 * whether a measured flow and temperature fall inside the limit polygon of the selected compressor
 * model. updateRelatedObjects drives the data path. It bounds the size, verifies the embedded MD5
 * checksum, unmarshals with JAXB and rebuilds the name-keyed lookup maps in generateArrays. It
 * then pushes the loaded models and the XML date into two companion parameters that the
 * constructor registers. The query methods read those maps under the same monitor, keyed by the
 * name compressorIdMap gives for the model parameter's value. They depend on updateRelatedObjects
 * having loaded data first.
 */
package ch.bruker.cmu.logic.feature.compr;

import ch.bruker.cmu.config.CmuGuiGroupDefinitions;
import ch.bruker.cmu.logic.feature.compr.xml.CompressorLimits;
import ch.bruker.cmu.logic.feature.compr.xml.CompressorLimitsXml;
import ch.bruker.jac.config.ByteArrayParameter;
import ch.bruker.jac.config.Configuration;
import ch.bruker.jac.config.EnumParameter;
import ch.bruker.jac.config.Int32Parameter;
import ch.bruker.jac.config.JacPublicDefinitions;
import ch.bruker.jac.config.Parameter;
import ch.bruker.jac.config.SimpleEnumParameter;
import ch.bruker.jac.config.SimpleInt32Parameter;
import ch.bruker.util.BUtil;

import java.io.StringReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.bind.DatatypeConverter;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Compressor water limits, held as an xml definition with a checksum.
 * Each "Limits" entry lists the compressors it applies to and the polygon (flow / temp vertices) of Limit1.
 */
public class CompressorLimitsByteArrayParam extends ByteArrayParameter {
    private static final long serialVersionUID = -4632464453905438610L;
    private final int systemType; // used to filter the compressors of the xml by system
    /**
     * Bound once in the constructor. If creation fails it stays null, so every parse attempt in
     * updateRelatedObjects throws and ends in its error path.
     */
    protected JAXBContext jaxbContext = null;

    /**
     * Holds only the compressors that passed the systemType filter. It becomes the entry list of
     * compressorModel, and its names are the keys of the three maps below. Entries iterate in
     * ascending id order.
     */
    private TreeMap<Integer, String> compressorIdMap = new TreeMap();    //id (int -> enum) -> name
    /**
     * Flow and temperature arrays stored under one name are read together in isInsidePolynom as
     * the x and y of each vertex.
     */
    private Map<String, float[]> flowMapLimit1 = new TreeMap<String, float[]>();    // compressorName -> flow float[]
    private Map<String, float[]> tempMapLimit1 = new TreeMap<String, float[]>();    // compressorName -> temp float[]
    private Map<String, Float> belowTempMapLimit1 = new TreeMap<String, Float>();        // compressorName -> bellow limit temp

    /**
     * Its id is the initial value of compressorModel and is passed again each time the model
     * entries are replaced.
     */
    public final CompessorModel defaultCompressorType; // the id of the compr model entry in the interface

    /**
     * Initial byte value given to the superclass. Its Checksum element must equal getXmlChecksum
     * of the rest, so any edit to tags, attributes or values needs a recomputed checksum. Only
     * whitespace between elements is left out of the digest.
     */
    public static final String DEFAULT_LIMITS = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
            "<CompressorLimits>\n" +
            "   <XmlVersion>0</XmlVersion>\n" +
            "   <Date>20190111</Date>\n" +
            "   <Limits>\n" +
            "      <Compressor id=\"0\" usedInSystem=\"2 3 14\">CRYOMECH CP8xx/CP10x</Compressor>\n" +
            "       <Limit1>\n" +
            "         <polyvertex id=\"0\">\n" +
            "            <flow>1.2</flow>\n" +
            "            <temp>281</temp>\n" +
            "         </polyvertex>\n" +
            "         <polyvertex id=\"1\">\n" +
            "            <flow>3.2</flow>\n" +
            "            <temp>294</temp>\n" +
            "         </polyvertex>\n" +
            "         <polyvertex id=\"2\">\n" +
            "            <flow>5.0</flow>\n" +
            "            <temp>300</temp>\n" +
            "         </polyvertex>\n" +
            "         <polyvertex id=\"3\">\n" +
            "            <flow>12.0</flow>\n" +
            "            <temp>300</temp>\n" +
            "         </polyvertex>\n" +
            "         <polyvertex id=\"4\">\n" +
            "            <flow>8</flow>\n" +
            "            <temp>281</temp>\n" +
            "         </polyvertex>\n" +
            "      </Limit1>\n" +
            "   </Limits>\n" +
            "   <Limits>\n" +
            "      <Compressor id=\"1\" usedInSystem=\"5\">CRYOMECH CP2850/CPA2850</Compressor>\n" +
            "      <Limit1>\n" +
            "          <polyvertex id=\"0\">\n" +
            "            <flow>2.3</flow>\n" +
            "            <temp>281</temp>\n" +
            "         </polyvertex>\n" +
            "         <polyvertex id=\"1\">\n" +
            "            <flow>6.9</flow>\n" +
            "            <temp>300</temp>\n" +
            "         </polyvertex>\n" +
            "         <polyvertex id=\"2\">\n" +
            "            <flow>13.0</flow>\n" +
            "            <temp>300</temp>\n" +
            "         </polyvertex>\n" +
            "         <polyvertex id=\"3\">\n" +
            "            <flow>8.0</flow>\n" +
            "            <temp>281</temp>\n" +
            "         </polyvertex>\n" +
            "      </Limit1>\n" +
            "   </Limits>\n" +
            "   <Limits>\n" +
            "      <Compressor id=\"2\" usedInSystem=\"13 16\">CRYOMECH CP2870/CPA2870</Compressor>\n" +
            "      <Limit1>\n" +
            "          <polyvertex id=\"0\">\n" +
            "            <flow>2.5</flow>\n" +
            "            <temp>281</temp>\n" +
            "         </polyvertex>\n" +
            "         <polyvertex id=\"1\">\n" +
            "            <flow>6.1</flow>\n" +
            "            <temp>292</temp>\n" +
            "         </polyvertex>\n" +
            "         <polyvertex id=\"2\">\n" +
            "            <flow>10.3</flow>\n" +
            "            <temp>300</temp>\n" +
            "         </polyvertex>\n" +
            "         <polyvertex id=\"3\">\n" +
            "            <flow>17.0</flow>\n" +
            "            <temp>300</temp>\n" +
            "         </polyvertex>\n" +
            "\t\t\t<polyvertex id=\"4\">\n" +
            "            <flow>11.0</flow>\n" +
            "            <temp>281</temp>\n" +
            "         </polyvertex>\n" +
            "      </Limit1>\n" +
            "   </Limits><Limits>\n" +
            "      <Compressor id=\"3\" usedInSystem=\"6 19\">CRYOMECH CP289C/CPA289C</Compressor>\n" +
            "      <Limit1>\n" +
            "          <polyvertex id=\"0\">\n" +
            "            <flow>4.4</flow>\n" +
            "            <temp>281</temp>\n" +
            "         </polyvertex>\n" +
            "         <polyvertex id=\"1\">\n" +
            "            <flow>9.2</flow>\n" +
            "            <temp>295</temp>\n" +
            "         </polyvertex>\n" +
            "         <polyvertex id=\"2\">\n" +
            "            <flow>13.0</flow>\n" +
            "            <temp>300</temp>\n" +
            "         </polyvertex>\n" +
            "         <polyvertex id=\"3\">\n" +
            "            <flow>20.0</flow>\n" +
            "            <temp>300</temp>\n" +
            "         </polyvertex>\n" +
            "\t\t\t<polyvertex id=\"4\">\n" +
            "            <flow>14.0</flow>\n" +
            "            <temp>281</temp>\n" +
            "         </polyvertex>\n" +
            "      </Limit1>\n" +
            "   </Limits>\n" +
            "   <Limits>\n" +
            "      <Compressor id=\"4\" usedInSystem=\"17\">CRYOMECH CP1110/CPA1110</Compressor>\n" +
            "      <Limit1>\n" +
            "          <polyvertex id=\"0\">\n" +
            "            <flow>4.2</flow>\n" +
            "            <temp>281</temp>\n" +
            "         </polyvertex>\n" +
            "         <polyvertex id=\"1\">\n" +
            "            <flow>6.7</flow>\n" +
            "            <temp>289</temp>\n" +
            "         </polyvertex>\n" +
            "         <polyvertex id=\"2\">\n" +
            "            <flow>8.8</flow>\n" +
            "            <temp>295</temp>\n" +
            "         </polyvertex>\n" +
            "         <polyvertex id=\"3\">\n" +
            "            <flow>12.5</flow>\n" +
            "            <temp>300</temp>\n" +
            "         </polyvertex>\n" +
            "         <polyvertex id=\"4\">\n" +
            "            <flow>19.0</flow>\n" +
            "            <temp>300</temp>\n" +
            "         </polyvertex>\n" +
            "         <polyvertex id=\"5\">\n" +
            "            <flow>12.0</flow>\n" +
            "            <temp>281</temp>\n" +
            "         </polyvertex>\n" +
            "      </Limit1>\n" +
            "   </Limits>\n" +
            "   <Limits>\n" +
            "      <Compressor id=\"5\" usedInSystem=\"\">SUMITOMO F-50</Compressor>\n" +
            "      <Limit1>\n" +
            "          <polyvertex id=\"0\">\n" +
            "            <flow>4.3</flow>\n" +
            "            <temp>278</temp>\n" +
            "         </polyvertex>\n" +
            "         <polyvertex id=\"1\">\n" +
            "            <flow>7.7</flow>\n" +
            "            <temp>301</temp>\n" +
            "         </polyvertex>\n" +
            "         <polyvertex id=\"2\">\n" +
            "            <flow>17.6</flow>\n" +
            "            <temp>301</temp>\n" +
            "         </polyvertex>\n" +
            "         <polyvertex id=\"3\">\n" +
            "            <flow>13.2</flow>\n" +
            "            <temp>278</temp>\n" +
            "         </polyvertex>\n" +
            "      </Limit1>\n" +
            "   </Limits>\n" +
            "   <Limits>\n" +
            "      <Compressor id=\"6\" usedInSystem=\"13 16 19\">SUMITOMO F-70</Compressor>\n" +
            "      <Limit1>\n" +
            "          <polyvertex id=\"0\">\n" +
            "            <flow>4.0</flow>\n" +
            "            <temp>278</temp>\n" +
            "         </polyvertex>\n" +
            "         <polyvertex id=\"1\">\n" +
            "            <flow>6.6</flow>\n" +
            "            <temp>298</temp>\n" +
            "         </polyvertex>\n" +
            "         <polyvertex id=\"2\">\n" +
            "            <flow>16.5</flow>\n" +
            "            <temp>298</temp>\n" +
            "         </polyvertex>\n" +
            "         <polyvertex id=\"3\">\n" +
            "            <flow>13.2</flow>\n" +
            "            <temp>278</temp>\n" +
            "         </polyvertex>\n" +
            "      </Limit1>\n" +
            "   </Limits>\n" +
            "   <Checksum>027ACE57E0DE0F7A9D29CBF90517EF2B</Checksum>\n" +
            "</CompressorLimits>\n";

    /**
     * Companion parameter whose value is the selected compressor id. Its choices are replaced with
     * compressorIdMap after each successful parse.
     */
    private final EnumParameter compressorModel;
    /**
     * Read-only companion showing the Date element of the most recently parsed XML.
     */
    private Int32Parameter xmlDate;

    // use the config reference only to call parameterSetChanged()
    private Configuration config;

    /**
     * False until updateRelatedObjects has finished once. It keeps the first, setup-time load from
     * calling parameterSetChanged.
     */
    private boolean initialized = false;

    /**
     * Registers both companion parameters in config before building the JAXB context. The lookup
     * maps stay empty until updateRelatedObjects runs.
     */
    public CompressorLimitsByteArrayParam(Configuration config, CompessorModel defaultCompressorType, int systemType) {
        super(DEFAULT_LIMITS.getBytes(), Parameter.ParameterStorageClass.EARLY_LOADED_NON_VOLATILE,
                Parameter.ParameterAccessLevel.PAR_PROTECTED);

        this.config = config;

        this.defaultCompressorType = defaultCompressorType;
        this.systemType = systemType;

        // Starts with the single placeholder entry "uninitialized" and range 0 to 0. The real
        // entries arrive in updateRelatedObjects.
        compressorModel = new SimpleEnumParameter(defaultCompressorType.id, 0, 0, new String[]{"uninitialized"},
                Parameter.ParameterStorageClass.NON_VOLATILE, "",
                Parameter.ParameterAccessLevel.PAR_PROTECTED);
        compressorModel.setLogHeaderInfo(CmuGuiGroupDefinitions.Compressor.CMU_COMPR_H2O_LIMITS_TYPE);
        compressorModel.setLogType(Parameter.ParameterLogType.EVENT_LOGGED);
        config.addParameter("CMU_COMPR_H2O_LIMITS_MODEL", compressorModel, "Compr. model", "");

        // Shows 20000101 until a parse writes the XML date. The allowed range is 0 to
        // Integer.MAX_VALUE.
        xmlDate = new SimpleInt32Parameter(20000101, 0, Integer.MAX_VALUE, 1,
                Parameter.ParameterStorageClass.VOLATILE, "8", Parameter.ParameterAccessLevel.PAR_READ_ONLY);
        xmlDate.setLogHeaderInfo(CmuGuiGroupDefinitions.Compressor.CMU_COMPR_H2O_LIMITS_DATE);
        xmlDate.setLogType(Parameter.ParameterLogType.EVENT_LOGGED);
        config.addParameter("CMU_COMPR_H2O_LIMITS_XML_DATE", xmlDate, "Compr. 1 water limit definition", "");

        try {
            // Bound to CompressorLimitsXml, the root type that unmarshalled results are cast to in
            // updateRelatedObjects.
            jaxbContext = JAXBContext.newInstance(CompressorLimitsXml.class);
        } catch (JAXBException e) {
            // A failure is only printed, and the constructor still completes.
            e.printStackTrace();
        }
    }

    /**
     * Returns JAC_DEF_OK, a write error for values over one million bytes, or a parse error for a
     * checksum mismatch or any exception. A mismatch leaves the maps from the previous load in
     * place. An exception triggers revert and a second parse attempt, whose own failure is
     * swallowed. In every case initialized becomes true.
     */
    @Override
    public synchronized JacPublicDefinitions.ConfigurationError updateRelatedObjects() {
        JacPublicDefinitions.ConfigurationError error = JacPublicDefinitions.ConfigurationError.JAC_DEF_OK;
        try {
            // The size check runs before any string conversion or hashing. For example, a value of
            // 1,000,001 bytes is refused at once.
            if (getValue().length > 1e6) {
                BUtil.println("CompressorLimitsByteArrayParam.updateRelatedObjects(): Error, lenght above 1e6!");
                error = JacPublicDefinitions.ConfigurationError.JAC_DEF_PARAMETER_WRITE_ERROR;
            } else {
                // Decoded with the platform default charset, the same one String.getBytes uses
                // when getXmlChecksum re-encodes the filtered text.
                String xmlString = new String(getValue());
                // The checksum is verified before unmarshalling, so XML whose content no longer
                // matches its checksum never reaches generateArrays. A missing Checksum element
                // makes checkChecksum throw, which lands in the catch block rather than this
                // branch.
                if (!checkChecksum(xmlString)) {
                    BUtil.println("CompressorLimitsByteArrayParam.updateRelatedObjects(): checksum error!");
                    error = JacPublicDefinitions.ConfigurationError.JAC_DEF_PARAMETER_PARSE_ERROR;
                } else {
                    StringReader reader = new StringReader(xmlString);
                    Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
                    // Parsed through a stream reader with DTD support and external entities
                    // switched off.
                    CompressorLimitsXml compressorLimits = (CompressorLimitsXml) unmarshaller.unmarshal(createSafeReader(reader));

                    // Must run before setEntriesLeaveValue, which receives the freshly rebuilt
                    // compressorIdMap.
                    generateArrays(compressorLimits);

                    // Hands the rebuilt id-to-name map to compressorModel as its entries, together
                    // with the default id.
                    compressorModel.setEntriesLeaveValue(defaultCompressorType.id, compressorIdMap);
                    xmlDate.setValue(compressorLimits.getDate());

                    // make sure that the geting of values is not too early in setup
                    if (initialized) {
                        // Only loads after the first one notify the configuration.
                        if (config != null) {
                            config.parameterSetChanged();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception is reported as a parse error, even if the recovery below succeeds.
            // Examples are a JAXB failure, a missing Checksum tag or a null jaxbContext.
            error = JacPublicDefinitions.ConfigurationError.JAC_DEF_PARAMETER_PARSE_ERROR;

            // try to recover
            try {
                // revert to the default xml
                revert();
                // Repeats the main path's steps but without parameterSetChanged. If the reverted
                // value also fails its checksum, the maps stay as the failed attempt left them.
                String xmlString = new String(getValue());
                if (checkChecksum(xmlString)) {
                    StringReader reader = new StringReader(xmlString);
                    Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
                    CompressorLimitsXml compressorLimits = (CompressorLimitsXml) unmarshaller.unmarshal(createSafeReader(reader));

                    generateArrays(compressorLimits);
                    compressorModel.setEntriesLeaveValue(defaultCompressorType.id, compressorIdMap);
                    xmlDate.setValue(compressorLimits.getDate());
                }
            } catch (Exception e2) {
                // ignore
            }
        }

        // Set on every outcome, so even a failed first load enables notification on the next call.
        initialized = true;

        return error;
    }

    /**
     * xml stream reader without DTD and external entity support
     */
    private static XMLStreamReader createSafeReader(StringReader reader) throws XMLStreamException {
        // Creates a new factory on each call. With both properties off, a DOCTYPE or external
        // entity reference in the stored bytes is not resolved.
        XMLInputFactory factory = XMLInputFactory.newInstance();
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        return factory.createXMLStreamReader(reader);
    }

    /**
     * fill compressor given xml content (xml content available as compressorLimits)
     */
    private void generateArrays(CompressorLimitsXml compressorLimits) {
        // flush maps (data from xml)
        compressorIdMap.clear();
        // All four maps are cleared together. A model dropped from the XML or excluded by
        // systemType can then no longer be selected or queried.
        flowMapLimit1.clear();
        tempMapLimit1.clear();
        belowTempMapLimit1.clear();
        for (CompressorLimits limit : compressorLimits.getLimits()) {

            // If a later entry reuses an id, it replaces the earlier name.
            compressorIdMap.putAll(limit.getCompressorsAsMap(systemType)); // only compressors used in this system type

            // The filtered map is built again here. Every listed name gets the same Limit1
            // polygon, so one Limits entry can serve several compressors. A name repeated in a
            // later entry overwrites the earlier polygon.
            for (String compressor : limit.getCompressorsAsMap(systemType).values()) {
                float[] temps = limit.getLimit1().getLimitTempArray();
                // Flows are fetched from Limit1 separately from temps. Both must hold one value
                // per vertex, since isInsidePolynom indexes them together.
                flowMapLimit1.put(compressor, limit.getLimit1().getLimitFlowArray());
                tempMapLimit1.put(compressor, temps);

                // find min value of array (temps) and use to calc. above or below
                float minVal = Integer.MAX_VALUE;
                // minVal starts at Integer.MAX_VALUE as a float. An empty temperature array
                // therefore yields about 2.1e9, and any lower temperature counts as below. For the
                // first default polygon, temps 281, 294, 300, 300 and 281 give 281.
                for (float temp : temps) {
                    if (temp < minVal) {
                        minVal = temp;
                    }
                }
                belowTempMapLimit1.put(compressor, minVal);         // use the min value of the area above as border
            }
        }
    }

    /**
     * compare the checksum calculated over the xml with the content of the "<Checksum>" tag
     *
     * @param xml xml
     * @return true if the checksums match
     */
    private boolean checkChecksum(String xml) throws NoSuchAlgorithmException {

        // The digest covers the XML with the Checksum element removed, so the stored value never
        // feeds into its own hash.
        String calculatedChecksum = getXmlChecksum(xml);

        // Takes the first Checksum element. Without one, indexOf gives -1, so the start becomes 9
        // and the end -1, and substring throws StringIndexOutOfBoundsException.
        int indexOfChecksum = xml.indexOf("<Checksum>") + "<Checksum>".length();
        int indexOfChecksumEnd = xml.indexOf("</Checksum>", 0);
        // The text between the tags is compared as is, so spaces around the hex digits make the
        // match fail.
        String xmlChecksum = xml.substring(indexOfChecksum, indexOfChecksumEnd);

        // The comparison is case-sensitive against an upper-case digest, so a checksum written in
        // lower-case hex is rejected.
        boolean match = calculatedChecksum.equals(xmlChecksum);
        return match;
    }

    /**
     * remove the checksum tag and the whitespace between tags, then calculate the md5 of the rest
     *
     * @param xml
     * @return calculated md5 as upper case hex string
     * @throws NoSuchAlgorithmException
     */
    private String getXmlChecksum(String xml) throws NoSuchAlgorithmException {
        boolean ignore = true;               // skip characters until the next '<'
        boolean endtag = false;              // inside an end tag
        // The element is matched only when it sits on one line, since "." does not cross line
        // breaks. The "." before Checksum matches the slash of the closing tag.
        String xmlNoChecksum = xml.replaceAll("<Checksum>.*<.Checksum>", "");

        // Trace for "<a>\n <b>x</b>\n</a>": the whitespace after "<a>" and after "</b>" is
        // dropped. The text "x" is kept because it follows a start tag and is followed by an end
        // tag. The result is "<a><b>x</b></a>".
        StringBuffer buf = new StringBuffer();
        // drop the characters between '>' and '<', except text content directly followed by an end tag
        for (int i = 0; i < xmlNoChecksum.length(); i++) {
            char ch = xmlNoChecksum.charAt(i);
            if (ch == '>') {
                buf.append(ch);                                             // also add '>' to the checksum string
                // test following character by looking for the first '<' after this position (start)
                int nextStart = xmlNoChecksum.indexOf('<', i);
                if (nextStart >= 0) {
                    // An end tag right after a start tag means text content, so ignore stays false
                    // and that text, whitespace included, enters the digest. After an end tag, or
                    // before any start tag, the gap holds only layout and is skipped.
                    if (xmlNoChecksum.charAt(nextStart + 1) == '/') {       // start is end token
                        if ( ! endtag) {                                    // started
                        } else {
                            ignore = true;
                        }
                    } else {                                                // new start
                        ignore = true;
                    }
                } else {
                    ignore = true;
                }
            } else {
                // Inside a tag or its text content, every character is hashed, including spaces
                // between attributes.
                if ( ! ignore) {                            // not empty space after '<'
                    buf.append(ch);
                    // Detecting "</" tells the next ">" that it closed an end tag. i is at least 1
                    // here, because ignore only turns false after a "<" has been read.
                    if (ch == '/' && xmlNoChecksum.charAt(i - 1) == '<') {
                        endtag = true;
                    }
                } else {
                    // While skipping, only a "<" ends the gap. It is hashed and starts a new tag
                    // with endtag reset.
                    if (ignore && ch == '<') {
                        buf.append(ch);
                        ignore = false;
                        endtag = false;
                    }
                }
            }
        }
        // MD5 over the filtered text, encoded with the platform default charset, giving 32
        // upper-case hex digits.
        MessageDigest messageDigest = MessageDigest.getInstance("MD5");
        messageDigest.update(buf.toString().getBytes());
        byte[] hash = messageDigest.digest();

        String checksum = DatatypeConverter.printHexBinary(hash).toUpperCase();
        return checksum;
    }

    /**
     * Checks if given (float)val is in the Area given by vertx/verty as boundaries
     *
     * @param vertx vertexX x-values
     * @param verty vertexY y-values
     * @param testx x-value to be tested
     * @param testy y-value to be tested
     * @return true if point is inside polygon, false if outside
     */
    private boolean isInsidePolynom(float[] vertx, float[] verty, float testx, float testy) {
        // point in polygon test by crossing edges (even-odd rule)
        int i, j;
        boolean inside = false;
        int nvert = vertx.length;
        // j trails i by one vertex and starts at the last one, so the closing edge from the last
        // vertex back to the first is tested too. An empty array skips the loop and returns false.
        for (i = 0, j = nvert - 1; i < nvert; j = i++) {
            // The first test keeps edges with exactly one end strictly above testy, which also
            // keeps the divisor non-zero. The second test finds where the edge meets that height
            // and counts a crossing when the point lies to its left. Example with the first
            // default polygon and flow 6.0, temp 295: edges (3.2,294)-(5.0,300) and
            // (12,300)-(8,281) straddle 295. Their crossings are at 3.5 and about 10.95, and only
            // the second lies right of 6.0. That gives one toggle, so the point is inside.
            if (((verty[i] > testy) != (verty[j] > testy)) &&
                    (testx < (vertx[j] - vertx[i]) * (testy - verty[i]) / (verty[j] - verty[i]) + vertx[i])) {
                inside = !inside;
            }
        }
        return inside;
    }

    /**
     * flow is the x coordinate and temp the y. If the selected id has no name in compressorIdMap,
     * the TreeMap lookup with a null key throws, and the exception is caught. An unknown model, or
     * a call before the first load, therefore reports false.
     */
    public synchronized boolean isInsideLimit1(float flow, float temp) {
        try {
            String compressorName = compressorIdMap.get(compressorModel.getValue());
            float[] flows = flowMapLimit1.get(compressorName);
            float[] temps = tempMapLimit1.get(compressorName);
            return isInsidePolynom(flows, temps, flow, temp);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The comparison is strict: with a minimum of 281, a temp of 280.9 is below and 281 is not.
     */
    public synchronized boolean isTempBelowLimit1(float temp) {
        // true if temp is below the lowest temperature of the limit polygon
        if (getTempBelowLimitTemp() > temp) {
            return true;
        }
        return false;
    }

    /**
     * Unlike isInsideLimit1, nothing is caught here. If the selected model has no entry, the null
     * name or the null Float raises NullPointerException to the caller.
     */
    public synchronized float getTempBelowLimitTemp() {
        return belowTempMapLimit1.get(compressorIdMap.get(compressorModel.getValue()));
    }

    /**
     * Returns the selected compressor's name, or null when the selected id is not among those
     * loaded for this systemType.
     */
    public synchronized String getActiveModel(){
        return compressorIdMap.get(compressorModel.getValue() );
    }

}
