/*
 * Client for a remote identifier registry reached over HTTP. resolve sends a GET to LHSUrl plus
 * "resolve". register, reRegister and unRegister each build a flat string map and pass it to
 * signAndSend, and batchRegister repeats register. signAndSend adds the client id, signs the value
 * string from MapToString with the key pair, picks the path with getSubUrl, and sends the map as a
 * UTF-8 form POST. Each reply body is parsed as a JSON object and checked for an identifier field.
 */
package com.syrorio.irp.client;

import com.syrorio.irp.crypto.CertUtils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.nimbusds.jose.jwk.JWK;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.log4j.Logger;
import org.syrorio.irp.client.IrpClient;
import org.syrorio.irp.exception.IrpClientException;
import org.syrorio.irp.stateinfo.DoStateInfo;
import org.syrorio.irp.stateinfo.StateInfoBase;

/**
 * DOID客户端，用于给代码中调用提供API：注册/解析/删除。
 */
public class CdiIrpClient implements IrpClient {
    static Logger logger = Logger.getLogger(CdiIrpClient.class);
    /**
     * Optional; when null, requests go out with no signature field.
     */
    JWK clientKeyPair;
    /**
     * Sent as the "dou" form field of every request built by signAndSend, so it is part of the
     * signed string.
     */
    String ClientID;
    String LHSUrl;

    public CdiIrpClient(JWK keyPair, String clientId, String lhsUrl) {
        this.clientKeyPair = keyPair;
        this.ClientID = clientId;
        this.LHSUrl = lhsUrl;
    }

    @Override
    public StateInfoBase resolve(String handle) throws IrpClientException {
        // Transport errors surface here as an unchecked RuntimeException, not as
        // IrpClientException.
        String response = resolveFromLHS(handle);
        JsonObject resp = parseReply(response);
        StateInfoBase hr = new StateInfoBase();
        // 有identifier字段且没有status字段才视为解析成功
        if (resp == null || !resp.has("identifier") || resp.has("status"))
            throw new IrpClientException(response);
        hr.identifier = resp.get("identifier").getAsString();
        // The whole reply object, identifier included, becomes handleValues.
        hr.handleValues = resp;
        return hr;
    }


    @Override
    public String register(StateInfoBase hr) throws IrpClientException {
        // Each value is flattened with getAsString into a new map, so hr.handleValues itself is
        // left unchanged.
        Map<String, String> map = new HashMap<String, String>();
        for (String key : hr.handleValues.keySet()) {
            map.put(key, hr.handleValues.get(key).getAsString());
        }
        // Without an identifier the request asks for a new one, which is then read back from the
        // reply.
        map.remove("identifier");
        map.put("action", "forceRegister");

        String response = signAndSend(hr, map);

        JsonObject resp = parseReply(response);
        if (resp == null || !resp.has("identifier")) throw new IrpClientException(response);
        return resp.get("identifier").getAsString();
    }


    @Override
    public String reRegister(StateInfoBase hr) throws IrpClientException {
        // A missing identifier only logs a warning and the request is still sent; MapToString
        // skips the null value when building the signed string.
        if (hr.identifier == null) {
            logger.warn("handle need to be set.");
        }
        Map<String, String> map = new HashMap<String, String>();
        for (String key : hr.handleValues.keySet()) {
            map.put(key, hr.handleValues.get(key).getAsString());
        }
        // Unlike register, the record's existing identifier is sent with the request.
        map.put("identifier", hr.identifier);
        map.put("action", "forceRegister");
        String response = signAndSend(hr, map);

        JsonObject resp = parseReply(response);
        if (resp == null || !resp.has("identifier")) throw new IrpClientException(response);
        return resp.get("identifier").getAsString();
    }

    @Override
    public String unRegister(String handle) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("identifier", handle);
        map.put("action", "forceDelete");
        // The empty DoStateInfo only feeds getSubUrl, so deletes always post to the "do/" path;
        // the raw reply is returned unparsed, including the fixed message for a non-200 status.
        DoStateInfo hr = new DoStateInfo("", "");
        hr.identifier = handle;
        return signAndSend(hr, map);
    }

    @Override
    public List<String> batchRegister(StateInfoBase hr, int count) throws IrpClientException {
        List<String> identifiers = new ArrayList<String>();
        // Each pass calls register with the same record and collects the identifier from its
        // reply; a count of zero or less returns an empty list, and the first failure ends the
        // loop.
        for (int i = 0; i < count; i++) identifiers.add(register(hr));
        return identifiers;
    }

    // A reply that is not JSON, such as the fixed message for a non-200 status, is a client failure.
    private JsonObject parseReply(String response) throws IrpClientException {
        try {
            // An empty body parses to null, which every caller treats as a failure.
            return new Gson().fromJson(response, JsonObject.class);
        } catch (JsonSyntaxException e) {
            throw new IrpClientException(response);
        }
    }

    private String signAndSend(StateInfoBase hr, Map<String, String> map) {
        // dou is added before MapToString runs, so the signature covers it.
        map.put("dou", ClientID);
        String reqMapStr = MapToString(map);
        if (clientKeyPair != null) {
            try {
                // If signing throws, the trace is printed and the form is posted with no signature
                // field.
                String signature = CertUtils.Sign(reqMapStr.getBytes(), clientKeyPair);
                map.put("signature", signature);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return sendPost(map, LHSUrl + getSubUrl(hr));
    }

    /**
     * Values are joined in sorted key order with no separators, and null values are skipped; e.g.
     * {action=forceDelete, dou=c1, identifier=x} gives "forceDeletec1x". Removing from keySet also
     * removes any signature entry from the map passed in, because the set is a view of that map.
     */
    public String MapToString(Map<String, String> reqMap) {
        Set<String> keySet = reqMap.keySet();
        keySet.remove("signature");
        Set<String> sortSet = new TreeSet<>();
        sortSet.addAll(keySet);
        String mapString = "";
        for (String key : sortSet) {
            if (reqMap.get(key) != null) mapString += reqMap.get(key);
        }
        return mapString;
    }

    public String resolveFromLHS(String id) {
        // The identifier is appended with no URL encoding.
        String resolveUrl = LHSUrl + "resolve?identifier=" + id;
        HttpGet httpGet = new HttpGet(resolveUrl);
        try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
            HttpResponse response = httpClient.execute(httpGet);
            InputStream in = response.getEntity().getContent();
            BufferedReader br = new BufferedReader(new InputStreamReader(in, "utf-8"));
            StringBuilder strber = new StringBuilder();
            String line = null;
            while ((line = br.readLine()) != null) strber.append(line + '\n');
            br.close();
            in.close();
            String result = strber.toString();
            // The body is read before the status check; a non-200 status swaps it for a fixed
            // message, which parseReply rejects as non-JSON.
            if (response.getStatusLine().getStatusCode() != 200) {
                result = "服务器异常";
            }
            return result;
        } catch (Exception e) {
            System.out.println("请求异常");
            throw new RuntimeException(e);
        }
    }

    public String sendPost(Map<String, String> reqMap, String url) {
        HttpPost post = new HttpPost(url);
        // A new HTTP client is made for each call and closed by try-with-resources.
        try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
            List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
            for (String key : reqMap.keySet())
                params.add(new BasicNameValuePair(key, reqMap.get(key)));
            UrlEncodedFormEntity postForm = new UrlEncodedFormEntity(params, "utf-8");
            post.setEntity(postForm);
            HttpResponse response = httpClient.execute(post);
            InputStream in = response.getEntity().getContent();
            BufferedReader br = new BufferedReader(new InputStreamReader(in, "utf-8"));

            StringBuilder strber = new StringBuilder();
            String line = null;
            while ((line = br.readLine()) != null) strber.append(line + '\n');
            br.close();
            in.close();
            String result = strber.toString();
            if (response.getStatusLine().getStatusCode() != 200) {
                result = "服务器异常";
            }
            return result;
        } catch (Exception e) {
            System.out.println("请求异常");
            throw new RuntimeException(e);
        } finally {
            // Runs after both success and failure and releases the request.
            post.abort();
        }
    }

    private String getSubUrl(StateInfoBase hr) {
        // The match uses the simple class name, so a subclass with another name falls to default.
        // The default logs an error and returns an empty suffix, so the POST goes to LHSUrl
        // itself.
        String className = hr.getClass().getSimpleName();
        String subUrl = "";
        switch (className) {
            case "DoStateInfo":
                subUrl += "do/";
                break;
            case "DoipServiceHandleRecord":
                subUrl += "service/";
                break;
            case "UserHandleRecord":
                subUrl += "dou/";
                break;
            default:
                logger.error("use specific handle record class instead.");
                break;
        }
        return subUrl;
    }
}
