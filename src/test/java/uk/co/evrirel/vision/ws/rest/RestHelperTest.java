/*
 * Checks that RestHelper.getParamsFromUser sends a blank UserInfo's absent phone numbers as empty
 * strings, not as missing keys or null.
 */
package uk.co.evrirel.vision.ws.rest;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import uk.co.evrirel.vision.model.UserInfo;

@RunWith(RobolectricTestRunner.class)
public class RestHelperTest {

    @Test
    public void aUserWithNoPhoneNumberSendsBothNumbersEmpty() {
        Map<String, String> params = RestHelper.getParamsFromUser(new UserInfo());
        assertEquals("", params.get("homePhoneNo"));
        assertEquals("", params.get("mobilePhoneNo"));
    }
}
