/*
 * Builds the headers of a request signed with AWS Signature Version 4. A Builder fills one
 * instance with credentials, region, service, method, URI, query parameters, headers and payload.
 * getHeaders then derives the canonical request, the string to sign and the chained signing key,
 * and returns x-amz-date, x-amz-content-sha256 and Authorization. Signing reads the fields without
 * changing them, so one instance can sign again, each time at the current clock.
 */
package com.velberia.ks3util.util.aws;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs a request with AWS Signature Version 4: the headers given in awsHeaders and x-amz-date are
 * signed, the payload is hashed with SHA-256.
 */
public class AwsV4Auth {
    private static final String ALGORITHM = "AWS4-HMAC-SHA256";

    private String accessKey;
    private String secretKey;
    private String regionName;
    private String serviceName;
    private String httpMethodName;
    private String canonicalURI;
    /**
     * Sorted maps give parameters and headers in the key order the canonical request needs; maps
     * passed to the builder replace these defaults.
     */
    private TreeMap<String, String> queryParametes = new TreeMap<String, String>();
    private TreeMap<String, String> awsHeaders = new TreeMap<String, String>();
    private String payload = "";

    public Map<String, String> getHeaders() {
        return getHeaders(new Date());
    }

    /**
     * The headers to send for a request signed at the given time.
     */
    Map<String, String> getHeaders(Date time) {
        // Basic ISO 8601 in UTC; its first eight characters, yyyyMMdd, are the date used in the
        // credential scope and the first key step.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String amzDate = format.format(time);
        String date = amzDate.substring(0, 8);
        String payloadHash = hex(sha256(payload));

        // Names are lower-cased and values trimmed before they are sorted. x-amz-date is always
        // added, so it is signed even when awsHeaders is empty. If two names differ only in case,
        // the one later in awsHeaders' sorted order overwrites the other.
        TreeMap<String, String> signedHeaders = new TreeMap<String, String>();
        for (Map.Entry<String, String> header : awsHeaders.entrySet()) {
            signedHeaders.put(header.getKey().toLowerCase(), header.getValue().trim());
        }
        signedHeaders.put("x-amz-date", amzDate);
        StringBuilder canonicalHeaders = new StringBuilder();
        StringBuilder signedHeaderNames = new StringBuilder();
        // One pass builds both the name:value lines, each ending in a newline, and the
        // semicolon-joined names, e.g. host and x-amz-date give "host;x-amz-date".
        for (Map.Entry<String, String> header : signedHeaders.entrySet()) {
            canonicalHeaders.append(header.getKey()).append(':').append(header.getValue()).append('\n');
            signedHeaderNames.append(signedHeaderNames.length() == 0 ? "" : ";").append(header.getKey());
        }
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> param : queryParametes.entrySet()) {
            // Keys and values are percent-encoded and joined with &; an empty map leaves the query
            // line empty.
            query.append(query.length() == 0 ? "" : "&").append(encode(param.getKey())).append('=')
                    .append(encode(param.getValue()));
        }
        // Six lines: method, URI, query, header block, signed names and payload hash. The header
        // block already ends in a newline, so an empty line follows it.
        String canonicalRequest = httpMethodName + "\n" + canonicalURI + "\n" + query + "\n" + canonicalHeaders
                + "\n" + signedHeaderNames + "\n" + payloadHash;

        // The scope is date/region/service/aws4_request; it appears both in the string to sign and
        // after the access key in the Credential field.
        String scope = date + "/" + regionName + "/" + serviceName + "/aws4_request";
        String stringToSign = ALGORITHM + "\n" + amzDate + "\n" + scope + "\n" + hex(sha256(canonicalRequest));
        // Each step keys an HMAC with the previous result: "AWS4"+secret signs the date, then
        // region, service and the literal aws4_request follow in that order.
        byte[] key = hmac(("AWS4" + secretKey).getBytes(StandardCharsets.UTF_8), date);
        key = hmac(key, regionName);
        key = hmac(key, serviceName);
        key = hmac(key, "aws4_request");
        String signature = hex(hmac(key, stringToSign));

        Map<String, String> headers = new HashMap<String, String>();
        headers.put("x-amz-date", amzDate);
        headers.put("x-amz-content-sha256", payloadHash);
        headers.put("Authorization", ALGORITHM + " Credential=" + accessKey + "/" + scope + ", SignedHeaders="
                + signedHeaderNames + ", Signature=" + signature);
        return headers;
    }

    private static String encode(String value) {
        try {
            // URLEncoder does form encoding. The replacements turn it into RFC 3986 style: a space
            // becomes %20, not +, * becomes %2A, and ~ stays unescaped.
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported by the platform, so this wraps a checked exception that
            // cannot occur.
            throw new IllegalStateException(e);
        }
    }

    private static byte[] sha256(String data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] hmac(byte[] key, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Formatter treats a negative byte as unsigned, so each byte gives exactly two
            // lower-case digits, e.g. (byte) -1 gives ff.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /**
     * Each setter writes straight into the one AwsV4Auth, and build returns that same instance, so
     * a setter called after build still changes it. Null maps or a null payload are ignored and
     * the defaults are kept.
     */
    public static class Builder {
        private AwsV4Auth auth = new AwsV4Auth();

        public Builder(String accessKey, String secretKey) {
            auth.accessKey = accessKey;
            auth.secretKey = secretKey;
        }

        public Builder regionName(String regionName) {
            auth.regionName = regionName;
            return this;
        }

        public Builder serviceName(String serviceName) {
            auth.serviceName = serviceName;
            return this;
        }

        public Builder httpMethodName(String httpMethodName) {
            auth.httpMethodName = httpMethodName;
            return this;
        }

        public Builder canonicalURI(String canonicalURI) {
            auth.canonicalURI = canonicalURI;
            return this;
        }

        public Builder queryParametes(TreeMap<String, String> queryParametes) {
            if (queryParametes != null) {
                auth.queryParametes = queryParametes;
            }
            return this;
        }

        public Builder awsHeaders(TreeMap<String, String> awsHeaders) {
            if (awsHeaders != null) {
                auth.awsHeaders = awsHeaders;
            }
            return this;
        }

        public Builder payload(String payload) {
            if (payload != null) {
                auth.payload = payload;
            }
            return this;
        }

        public AwsV4Auth build() {
            return auth;
        }
    }
}
