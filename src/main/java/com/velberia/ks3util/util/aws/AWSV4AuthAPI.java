/*
 * Signs requests to the IAM service with AWS Signature Version 4 and uses that to fetch the
 * account's project list. auth hands the method, path, sorted query parameters, host header and
 * payload to an AwsV4Auth builder and returns its header map. getProjectList signs a GET, copies
 * three of those headers onto an OkHttp request, sends it and reduces the JSON reply to a
 * comma-separated string of project IDs.
 */
package com.velberia.ks3util.util.aws;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.velberia.ks3util.model.iam.ProjectList;
import com.velberia.ks3util.model.iam.Rainbowbyte;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;

public class AWSV4AuthAPI {

    // **********************************
    // Please fill in the following parameters, signByAWS region keeps at "cn-beijing-6"
    private static final String HOST = "iam.api.ksyun.com";
    private static String accessKey = "";
    private static String secretKey = "";
    private static final String REGION = "cn-beijing-6";
    private static final String SERVICE = "iam";
    // **********************************
    public static Map<String, String> auth(String uri, String method, TreeMap<String, String> params, String data) {
        TreeMap<String, String> awsHeaders = new TreeMap<String, String>();
        // The host header is part of what gets signed, so it must name the same host the request
        // is actually sent to.
        awsHeaders.put("host", HOST);

        AwsV4Auth aws4Auth;
        aws4Auth = new AwsV4Auth.Builder(accessKey, secretKey)
                .regionName(REGION)
                .serviceName(SERVICE)
                .httpMethodName(method)
                .canonicalURI(uri)
                .queryParametes(params)
                .awsHeaders(awsHeaders)
                .payload(data)
                .build();

        return aws4Auth.getHeaders();
    }

    public static String getProjectList() throws IOException {
        // tree map keeps the keys sorted, as the signature requires
        TreeMap<String, String> params = new TreeMap<String, String>();
        params.put("Action", "GetAccountAllProjectList");
        params.put("Version", "2015-11-01");
        Map<String, String> header = AWSV4AuthAPI.auth("/", "GET", params, null);

        // This query string must carry exactly the Action and Version put into params above; the
        // signature covers those parameters, so changing one side without the other makes the
        // server reject the request.
        String url = "http://iam.api.ksyun.com/?Action=GetAccountAllProjectList&Version=2015-11-01";
        Request request = new Request.Builder()
                .url(url)
                .method("GET", null)
                .addHeader("Accept", "application/json")
                .addHeader("X-Amz-Date", header.get("x-amz-date"))
                .addHeader("Authorization", header.get("Authorization"))
                .addHeader("X-Amz-Content-Sha256", header.get("x-amz-content-sha256"))
                .build();
        OkHttpClient client = new OkHttpClient().newBuilder()
                .build();
        Response response = client.newCall(request).execute();
        String projectsIds = "";
        ArrayList<String> arrayList = new ArrayList<>();

        // A non-success HTTP status is not thrown; the method then returns an empty string, while
        // an IOException from execute propagates to the caller.
        if (response.isSuccessful()){
            String res = response.body().string();
            Gson gson = new GsonBuilder().create();
            Rainbowbyte p = gson.fromJson(res, Rainbowbyte.class);
            for (ProjectList pro:p.getListProjectResult().getProjectList()){
                arrayList.add(String.valueOf(pro.getProjectId()));
            }
            // For example, projects 101 and 205 yield "101,205"; an empty project list yields "".
            projectsIds = StringUtils.join(arrayList,",");
        }
        return projectsIds;
    }
}
