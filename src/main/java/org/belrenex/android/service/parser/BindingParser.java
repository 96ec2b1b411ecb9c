package org.belrenex.android.service.parser;

import java.io.IOException;
import java.io.InputStream;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.belrenex.android.util.AppLog;
import org.belrenex.android.dictionary_en_id.R;
import org.belrenex.android.service.ServiceException;

/**
 * Parses the response stream into given AbstractResponse object. Supports Generic class
 * implementation based on the derived AbstractResponse class.
 */
public final class BindingParser {
    private static final int DUPLICATE_TS_CODE = 3001;
    private static final int SUCCESS_CODE = 0;
    protected static final ObjectMapper mapper = new ObjectMapper();

    static {
        // Lets the server add JSON fields without breaking response classes that don't declare
        // them.
        mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    /**
     * Generic method transforms the response stream into given AbstractResponse object.
     * The stream is always closed.
     */
    public static <T extends AbstractResponse> T parse(InputStream inputStream, Class<T> type) throws ServiceException {
    	// A null stream is reported as a parsing failure, not a network one.
    	if (inputStream == null) {
        	throw new ServiceException(R.string.parsing_exception);
        }
    	T result;
		try {
			result = mapper.readValue(inputStream, type );
		} catch (IOException e) {
			AppLog.warn(e);
			throw new ServiceException(R.string.parsing_exception);
		}finally{
            // Runs on both success and failure, so callers never close the stream. Close errors
            // are ignored.
            try {
                inputStream.close();
            } catch (IOException e) {}
		}
                
        // check for secondary operation code. Duplicate operation is not 
        // fatal enough to fail processing, so we should not propagate this exception
        // to the upper layers.
        Integer code = result.getOperationCode();
        // Checked before the success test, so 5003 surfaces please_try_another together with the
        // code.
        if (code != null && code == 5003) {
            throw new ServiceException(R.string.please_try_another, code);
        }
        
        // Only 0 and 3001 pass. A missing code (null) is an error, for example a body with no
        // operation code throws operation_error_code with null.
        if (code != null && (code.equals(SUCCESS_CODE) || code.equals(DUPLICATE_TS_CODE))) {
            return result;
        } else {
            // any other operation codes are errors from the client perspective
            String errStr = "Failed to assemble " + result.getClass().getSimpleName() + ". Server returned OperationCode = [" + code + "]";
            AppLog.info(errStr);
            if (result.getMessage() != null) {
                AppLog.info(result.getMessage());
            }
            throw new ServiceException(R.string.operation_error_code, code);
        }
    }
    
    /**
     * Serializes any object into a JSON string.
     */
    public static String marshal(Object aObject) throws ServiceException {        
    	try {
			// Serialization errors map to the same parsing_exception used for reading.
			return mapper.writeValueAsString(aObject);
		} catch (IOException e) {			
			AppLog.warn(e);
            throw new ServiceException(R.string.parsing_exception);
		}
    }
    
}
