/*
 * Gives each command a fixed run sequence: show help and stop, or verify parameters, optionally
 * load a config file and build the shared client, context and executor, then execute. The client,
 * executor and context live in static fields so subclasses and their inner Runnable tasks all
 * reach the same instances. They are assigned only when needInitClients is true and a config file
 * is found. Because verifyParams runs before any config is loaded, checks there cannot rely on
 * context or clients.
 */
package com.velberia.ks3util.command.base;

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

    @Inject
    public HelpOption helpOption;
    @Option(name = "-c", description = "set ks3/http/asyc properties", title = "config_file")
    private String configFile;
    /**
     * Written by run or initKs3Client; if neither assigns it, it keeps its earlier value, null on
     * first use.
     */
    public static Ks3Client ks3Client;
    public static AsyncTask asyncTask;
    public static AppContext context;

    public String getConfigFile() {
        return configFile;
    }

    public void setConfigFile(String configFile) {
        this.configFile = configFile;
    }

    /**
     * Subclasses return false to skip config loading and client and executor setup entirely.
     */
    protected boolean needInitClients() {
        return true;
    }

    protected abstract void verifyParams() throws Exception;

    protected abstract void execute() throws Exception;

    /**
     * Publishes the parsed context to the static field. initKs3Client reads its HTTP and protocol
     * settings through that field, so this must run before those reads.
     */
    protected void postContext(AppContext context) {
        BaseCommand.context = context;
    }

    public void run() throws Exception {
        // Help returns before verifyParams, so required-option checks do not block showing usage.
        if (helpOption.help) {
            helpOption.showHelp();
            return;
        }
        verifyParams();
        if (needInitClients()) {
            File res = loadResFile();
            // With no config file, loadks3ResFile is called. Its base version does nothing, so the
            // static client, executor and context are left unassigned unless a subclass overrides
            // it.
            if (res == null) {
                loadks3ResFile();
            } else {
                ContextConfigParse<AppContext> configParse = new ContextConfigParse<AppContext>();
                AppContext appContext = configParse.parse(AppContext.class,
                        res);
                postContext(appContext);
                // The client is built from the local appContext. postContext runs first so that
                // execute and the tasks can also read the same settings through the static
                // context.
                ks3Client = initKs3Cli(appContext);
                // Queue size, core thread count and max thread count from the config are passed in
                // that order.
                asyncTask = new AsyncTask(appContext.getAsyncQueueSize(),
                        appContext.getAsyncCoreThreads(),
                        appContext.getAsyncMaxThreads());
            }

        }

        execute();
    }

    private Ks3Client initKs3Cli(AppContext context) {
        HttpClientConfig httpConfig = new HttpClientConfig();
        httpConfig.setConnectionTimeOut(context.getHttpConnTimeout());
        httpConfig.setSocketTimeOut(context.getHttpSoTimeout());
        httpConfig.setMaxConnections(context.getHttpMaxConnects());
        Ks3ClientConfig config = new Ks3ClientConfig();
        config.setProtocol(Ks3ClientConfig.PROTOCOL.valueOf(context
                .getProtocol()));
        config.setEndpoint(context.getKs3Endpoint());
        config.setDomainMode(context.isDomainMode());
        config.setHttpClientConfig(httpConfig);
        return new Ks3Client(context.getKs3Ak(), context.getKs3Sk(), config);
    }

    /**
     * Does the run path's setup in a single call from a given file. It reads settings through the
     * static context, which postContext has just set, and it also replaces the static asyncTask.
     * The new client is returned, not stored in ks3Client.
     */
    Ks3Client initKs3Client(File resFile) throws InvocationTargetException,
            NoSuchMethodException, InstantiationException,
            IllegalAccessException {
        ContextConfigParse<AppContext> configParse = new ContextConfigParse<AppContext>();
        AppContext appContext = configParse.parse(AppContext.class, resFile);
        postContext(appContext);
        HttpClientConfig httpConfig = new HttpClientConfig();
        httpConfig.setConnectionTimeOut(context.getHttpConnTimeout());
        httpConfig.setSocketTimeOut(context.getHttpSoTimeout());
        httpConfig.setMaxConnections(context.getHttpMaxConnects());
        Ks3ClientConfig config = new Ks3ClientConfig();
        config.setProtocol(Ks3ClientConfig.PROTOCOL.valueOf(context
                .getProtocol()));
        config.setEndpoint(context.getKs3Endpoint());
        config.setDomainMode(context.isDomainMode());
        config.setHttpClientConfig(httpConfig);
        asyncTask = new AsyncTask(appContext.getAsyncQueueSize(),
                appContext.getAsyncCoreThreads(),
                appContext.getAsyncMaxThreads());
        return new Ks3Client(context.getKs3Ak(), context.getKs3Sk(), config);
    }

    /**
     * When -c is given but its file does not exist, the home-directory file is not tried and null
     * is returned. The default .ks3utilconfig under the user home is used only when -c is empty.
     */
    protected File loadResFile() {
        String defResName = ".ks3utilconfig";
        File userHomeRes = new File(AppContext.getUserHomeDir(), defResName);
        File resFile = null;
        // 自定义配置文件不为空的时候以自定义的为准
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

    /**
     * Base version is a no-op hook for runs without a config file.
     */
    protected void loadks3ResFile() {
    }

}
