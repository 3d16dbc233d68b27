/*
 * Checks that convertStreamToString returns a complete body unchanged but throws when the stream
 * fails partway, instead of returning the part read.
 */
package eu.seldevex.photoprints.utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class NetworkUtilTest {

    @Test
    public void aResponseCutOffByAReadErrorIsNoAnswer() throws Exception {
        assertEquals("{\"data\":[]}", NetworkUtil.convertStreamToString(new ByteArrayInputStream("{\"data\":[]}".getBytes())));

        // Yields the first bytes of a body, then throws on the next read, like a dropped
        // connection.
        InputStream broken = new SequenceInputStream(new ByteArrayInputStream("{\"da".getBytes()), new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("connection reset");
            }
        });
        try {
            NetworkUtil.convertStreamToString(broken);
            // Reached only if the partial text came back as if it were the full answer.
            fail("a cut-off response was returned");
        } catch (IOException expected) {
        }
    }
}
