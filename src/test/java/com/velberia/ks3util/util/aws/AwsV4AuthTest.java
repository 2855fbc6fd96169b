package com.velberia.ks3util.util.aws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import org.junit.Test;

/**
 * The examples that AWS publishes for Signature Version 4 with the S3 example keys.
 */
public class AwsV4AuthTest {
    private static final String EMPTY_SHA256 = "e3b0c44298fc1c149afbf4c8996fb92427ae41e4649b934ca495991b7852b855";

    private Map<String, String> sign(String uri, TreeMap<String, String> params, TreeMap<String, String> headers)
            throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        headers.put("host", "examplebucket.s3.amazonaws.com");
        headers.put("x-amz-content-sha256", EMPTY_SHA256);
        return new AwsV4Auth.Builder("AKIAIOSFODNN7EXAMPLE", "wJalrXUtnFEMI/K7MDENG/bPxRfiCYEXAMPLEKEY")
                .regionName("us-east-1").serviceName("s3").httpMethodName("GET").canonicalURI(uri)
                .queryParametes(params).awsHeaders(headers).payload(null).build()
                .getHeaders(format.parse("20130524T000000Z"));
    }

    @Test
    public void signsTheGetObjectExample() throws Exception {
        TreeMap<String, String> headers = new TreeMap<>();
        headers.put("range", "bytes=0-9");
        Map<String, String> signed = sign("/test.txt", new TreeMap<String, String>(), headers);
        assertEquals("20130524T000000Z", signed.get("x-amz-date"));
        assertEquals(EMPTY_SHA256, signed.get("x-amz-content-sha256"));
        String auth = signed.get("Authorization");
        assertTrue(auth, auth.startsWith("AWS4-HMAC-SHA256 Credential=AKIAIOSFODNN7EXAMPLE/20130524/us-east-1/s3/aws4_request"));
        assertTrue(auth, auth.contains("SignedHeaders=host;range;x-amz-content-sha256;x-amz-date"));
        assertTrue(auth, auth.endsWith("Signature=f0e8bdb87c964420e857bd35b5d6ed310bd44f0170aba48dd91039c6036bdb41"));
    }

    @Test
    public void signsTheSortedQueryOfTheListObjectsExample() throws Exception {
        TreeMap<String, String> params = new TreeMap<>();
        params.put("prefix", "J");
        params.put("max-keys", "2");
        String auth = sign("/", params, new TreeMap<String, String>()).get("Authorization");
        assertTrue(auth, auth.endsWith("Signature=34b48302e7b5fa45bde8084f4b7868a86f0a534bc59db6670ed5711ef69dc6f7"));
    }
}
