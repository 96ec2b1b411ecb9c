/*
 * Parses JSON into AbstractResponse with BindingParser and checks which operation codes are let
 * through. Codes 0 and 3001 return a response, and fields the class lacks are ignored. Other codes
 * and a missing code raise a ServiceException with a message resource and the code, or a null code
 * when there is none. Text that isn't JSON raises one with the parsing message.
 */
package org.belrenex.android.service.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.belrenex.android.dictionary_en_id.R;
import org.belrenex.android.service.ServiceException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BindingParserTest {

	private static AbstractResponse parse(String json) throws ServiceException {
		return BindingParser.parse(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)), AbstractResponse.class);
	}

	/**
	 * The code is compared as an Integer, so null matches only when the exception carries no code.
	 */
	private static void assertRefused(String json, int messageResId, Integer code) {
		try {
			parse(json);
			fail(json + " was accepted");
		} catch (ServiceException e) {
			assertEquals(messageResId, e.getMessageResId());
			assertEquals(code, e.getErrorCode());
		}
	}

	@Test
	public void onlySuccessAndDuplicateCodesPassAndUnknownFieldsAreIgnored() throws ServiceException {
		assertEquals(Integer.valueOf(0), parse("{\"operationCode\":0,\"added\":true}").getOperationCode());
		// 3001 passes like 0, so callers must check the returned code themselves.
		assertEquals(Integer.valueOf(3001), parse("{\"operationCode\":3001}").getOperationCode());
		assertRefused("{\"operationCode\":5003}", R.string.please_try_another, 5003);
		assertRefused("{\"operationCode\":1000}", R.string.operation_error_code, 1000);
		// A response without operationCode is refused with the general error message and a null
		// code.
		assertRefused("{\"message\":\"no code\"}", R.string.operation_error_code, null);
		assertRefused("not json", R.string.parsing_exception, null);
	}
}
