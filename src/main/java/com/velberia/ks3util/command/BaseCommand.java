/*
 * Provides the shared run flow for command-line commands: run shows help and stops when the help
 * option is set, otherwise it validates parameters, optionally builds clients from a config file,
 * and then calls execute. The config file is the -c path or, when -c is empty, a hidden file in
 * the user home directory, and it is parsed into an AppContext. The context, the Ks3Client and the
 * AsyncTask are held in static fields, so every command instance in the process shares them and
 * each config load replaces them.
 */
package com.velberia.ks3util.command;

import com.github.rvesse.airline.HelpOption;
import com.github.rvesse.airline.annotations.Option;
import com.velberia.ks3util.asyn.AsyncTask;
import com.velberia.ks3util.constant.AppContext;
import com.velberia.ks3util.constant.ContextConfigParse;
import com.ksyun.ks3.http.HttpClientConfig;
import com.ksyun.ks3.service.Ks3Client;
import com.ksyun.ks3.service.Ks3ClientConfig;

import java.io.File;
import java.lang.reflect.InvocationTargetException;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;

public abstract class BaseCommand {

    /**
     * =============== cmd option =========
     */
    @Inject
    public HelpOption helpOption;

    /**
     * Path of the properties file; when set, loadResFile uses it and ignores the file in the user
     * home directory.
     */
    @Option(name = "-c", description = "set ks3/http/asyc properties", title = "config_file")
    protected String configFile;


    protected static Ks3Client ks3Client;
    protected static AsyncTask asyncTask;
    protected static AppContext context;


    protected void loadks3ResFile() {

    }

    public String getConfigFile() {
        return configFile;
    }

    public void setConfigFile(String configFile) {
        this.configFile = configFile;
    }

    /**
     * A subclass that needs no storage access can override this to return false, which skips
     * config loading and goes straight to execute.
     */
    protected boolean needInitClients() {
        return true;
    }

    protected abstract void verifyParams() throws Exception;

    protected abstract void execute() throws Exception;

    protected void postContext(AppContext context) {
        BaseCommand.context = context;
    }

    public void run() throws Exception {
        // Help is checked before verifyParams, so asking for help never fails on missing or
        // invalid arguments.
        if (helpOption.help) {
            helpOption.showHelp();
            return;
        }

        verifyParams();
        if (needInitClients()) {
            File res = loadResFile();
            // With no usable config file the loadks3ResFile hook runs instead, and the static
            // client and async task keep whatever values they had before.
            if(null==res){
                loadks3ResFile();
            }else{
                ContextConfigParse<AppContext> configParse = new ContextConfigParse<AppContext>();
                AppContext appContext = configParse.parse(AppContext.class, res);
                // The context is published before the client is built, so code that reads the
                // static context during execute sees the settings the client was made from.
                postContext(appContext);
                ks3Client = initKs3Cli(appContext);
                asyncTask = new AsyncTask(appContext.getAsyncQueueSize(), appContext.getAsyncCoreThreads(), appContext.getAsyncMaxThreads());
            }
        }
        execute();
    }

    Ks3Client initKs3Cli(AppContext context ){
        HttpClientConfig httpConfig = new HttpClientConfig();
        httpConfig.setConnectionTimeOut(context.getHttpConnTimeout());
        httpConfig.setSocketTimeOut(context.getHttpSoTimeout());
        httpConfig.setMaxConnections(context.getHttpMaxConnects());
        Ks3ClientConfig config = new Ks3ClientConfig();
        // Enum valueOf needs the configured protocol text to match a constant name exactly, case
        // included, and throws IllegalArgumentException otherwise.
        Ks3ClientConfig.PROTOCOL protocol = Ks3ClientConfig.PROTOCOL.valueOf(context.getProtocol());
        config.setProtocol(protocol);
        config.setEndpoint(context.getKs3Endpoint());
        config.setDomainMode(context.isDomainMode());
        config.setHttpClientConfig(httpConfig);
        return new Ks3Client(context.getKs3Ak(), context.getKs3Sk(), config);
    }

    /**
     * Runs the same parse, publish and build steps as run, but for an explicit file, and also
     * replaces the static async task; the settings are read back through the static context that
     * postContext has just set.
     */
    protected Ks3Client initKs3Client(File resFile) throws InvocationTargetException, NoSuchMethodException, InstantiationException, IllegalAccessException{
        ContextConfigParse<AppContext> configParse = new ContextConfigParse<AppContext>();
        AppContext appContext = configParse.parse(AppContext.class, resFile);
        postContext(appContext);
        HttpClientConfig httpConfig = new HttpClientConfig();
        httpConfig.setConnectionTimeOut(context.getHttpConnTimeout());
        httpConfig.setSocketTimeOut(context.getHttpSoTimeout());
        httpConfig.setMaxConnections(context.getHttpMaxConnects());
        Ks3ClientConfig config = new Ks3ClientConfig();
        Ks3ClientConfig.PROTOCOL protocol = Ks3ClientConfig.PROTOCOL.valueOf(context.getProtocol());
        config.setProtocol(protocol);
        config.setEndpoint(context.getKs3Endpoint());
        config.setDomainMode(context.isDomainMode());
        config.setHttpClientConfig(httpConfig);
        asyncTask = new AsyncTask(appContext.getAsyncQueueSize(), appContext.getAsyncCoreThreads(), appContext.getAsyncMaxThreads());
        return new Ks3Client(context.getKs3Ak(), context.getKs3Sk(), config);
    }

    protected File loadResFile() {
        String defResName = ".ks3utilconfig";
        File userHomeRes = new File(AppContext.getUserHomeDir(), defResName);
        File resFile = null;
        // A -c path that does not exist yields null; it does not fall back to the home directory
        // file.
        if (StringUtils.isNotEmpty(configFile)) {
            File cusRes = new File(configFile);
            if (cusRes.exists()) {
                resFile = cusRes;
            }
        } else {
            if (userHomeRes.exists()) {
                resFile = userHomeRes;
            }
        }
        return resFile;
    }


}
