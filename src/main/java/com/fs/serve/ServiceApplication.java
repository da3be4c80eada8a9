/*
 * Builds and starts a Moleculer service broker with an HTTP API gateway, using settings held in
 * fields; main fills those fields from command-line flags. createServiceBroker configures the
 * gateway first: the template engine, the before- and after-call hooks, an API route with optional
 * CORS and a catch-all static route. It then creates the broker with its strategy and optional
 * transporter, and registers the Netty server, the gateway, a health service and the Service
 * subclasses found by scanning the provider packages. The before hook copies request details into
 * call metadata, and the after hook rewraps each reply as a head plus a body. Setters and
 * readArguments must run before startupApplication, because the settings are read only while the
 * broker is built.
 */
package com.fs.serve;

import com.fs.api.interfaces.Headerable;
import com.fs.api.util.APIModel;
import com.fs.bean.misc.Trace;
import com.fs.dev.Arguments;
import com.fs.dev.Console;

import io.datatree.Tree;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.reflections.Reflections;
import org.reflections.scanners.Scanner;
import org.reflections.scanners.Scanners;

import services.moleculer.ServiceBroker;
import services.moleculer.service.Action;
import services.moleculer.service.Service;
import services.moleculer.strategy.RoundRobinStrategyFactory;
import services.moleculer.transporter.AmqpTransporter;
import services.moleculer.transporter.KafkaTransporter;
import services.moleculer.transporter.NatsTransporter;
import services.moleculer.transporter.RedisTransporter;
import services.moleculer.web.ApiGateway;
import services.moleculer.web.middleware.CorsHeaders;
import services.moleculer.web.middleware.NotFound;
import services.moleculer.web.middleware.Redirector;
import services.moleculer.web.middleware.ServeStatic;
import services.moleculer.web.netty.NettyServer;
import services.moleculer.web.router.MappingPolicy;
import services.moleculer.web.router.Route;
import services.moleculer.web.template.FreeMarkerEngine;
import services.moleculer.web.template.languages.DefaultMessageLoader;

public class ServiceApplication {

    private int             port             ;
    private String          transporter      ;
    private String          apiPath          ;
    /**
     * Comma-separated package names scanned for Service subclasses. init sets this to the package
     * of the runtime class, so a subclass in another package scans its own package by default.
     */
    private String          providerPackages ;
    /**
     * When true, a NettyServer listening on port is registered so the gateway is reachable over
     * HTTP. The ApiGateway service itself is registered either way.
     */
    private boolean         gateWay          ;
    /**
     * Optional callback that receives the ApiGateway after both routes are added, giving callers
     * the last word on its configuration.
     */
    private SettingInterface       gatewaySetting   ;
    /**
     * Handed to the round-robin strategy factory so that local service instances can be preferred
     * over remote ones.
     */
    private boolean         preferLocal      ;
    /**
     * When true, templates and message files are reloadable instead of fixed after the first load.
     */
    private boolean         developmentMode  ;
    private String          templatePath     ;
    private String          templateExtension;
    private boolean         crossOrigin      ;
    private String          allowOrigin      ;
    private String          allowMethods     ;
    private String          allowHeaders     ;
    /**
     * Takes effect only when allowOrigin is not "*"; see the CORS setup in createServiceBroker.
     */
    private boolean         allowCredentials ;

    /**
     * Sets the defaults and then calls init, so providerPackages ends up as the runtime class's
     * package rather than null.
     */
    public ServiceApplication() {
        apiPath           = "/api";
        port              = 8080;
        transporter       = null;
        providerPackages  = null;
        gateWay           = true;
        preferLocal       = false;
        developmentMode   = false;
        templatePath      = "/templates";
        templateExtension = "html";

        crossOrigin       = true;
        allowOrigin       = "*";
        allowMethods      = "GET,POST,PUT,DELETE,PATCH,HEAD,OPTIONS";
        allowHeaders      = "authtoken,tokenkey,data-type,language,content-type,accept-type";
        allowCredentials  = true;

        init();
    }

    /**
     * Uses the same defaults but lets an embedding caller switch off the Netty HTTP server. The
     * flag can still be changed afterwards by setGateWay or readArguments.
     */
    public ServiceApplication(boolean gateWay) {
        this();
        this.gateWay = gateWay;
    }

    /**
     * Help flags print usage and return without starting anything. Otherwise the flags override
     * the defaults and the broker starts with a shutdown hook that stops it. Any startup exception
     * is printed rather than rethrown.
     */
    public static void main(String[] args) {

        try {
            if(Arguments.getBoolean(args, "-?", "-h", "-help")) {
                usage();
                return;
            }

            ServiceApplication sa = new ServiceApplication();
            sa.readArguments(args);
            sa.startupApplication(true);

        } catch(Exception ex) {
            Console.err.println(ex);
        }
    }

    /**
     * Prints the accepted flags. readArguments also accepts -bus as a transporter alias.
     */
    public static void usage() {
        Console.out.println("USAGE: " + ServiceApplication.class);
        Console.out.println("\t-p,-port port number (default 8080)");
        Console.out.println("\t-tr,-trans transporter or bus");
        Console.out.println("\t-ap,-apath api path (default /api)");
        Console.out.println("\t-pvp,-packages provider packages (default " + ServiceApplication.class.getName() + ")");
        Console.out.println("\t-gw,-gateway true/false (default true)");
        Console.out.println("\t-pf,-prefer true/false (default false)");
        Console.out.println("\t-dev,-development true/false (default false)");
        Console.out.println("\t-tp,-template template path (default /templates)");
        Console.out.println("\t-tx,-extension template file extension (default html)");
        Console.out.println("\t-cors,-cross true/false (default true)");
    }

    private void init() {
        setProviderPackages(this.getClass().getPackage().getName());
    }

    /**
     * Scans packageName with Reflections and returns every subtype of Service it finds, including
     * nested and anonymous classes, because the result filter keeps everything. The caller decides
     * which of these to instantiate.
     */
    protected Set<Class<? extends Service>> findAllClasses(String packageName){

        Reflections reflections = new Reflections(packageName, new Scanner[]{Scanners.SubTypes.filterResultsBy(s -> true)});
        return reflections.getSubTypesOf(Service.class).stream().collect(Collectors.toSet());
    }

    protected SettingInterface getGatewaySetting() {
        return gatewaySetting;
    }

    /**
     * Instantiates the Service subclasses found under each comma-separated package and registers
     * each with the broker. A class is skipped when its name contains "$" (a nested or anonymous
     * class) or does not contain the provider string. Each loaded class needs an accessible
     * no-argument constructor. A class that cannot be created, such as an abstract one, is printed
     * to the error console and the loop moves on to the next class.
     */
    protected void loadProviderPackages(ServiceBroker broker,String packageProviders) {

        if(packageProviders == null || packageProviders.trim().length() == 0) return;

        Console.out.println("try to load service provider : " + packageProviders);
        String[] providers = packageProviders.split(",");

        if(providers == null) return;

        for(String provider : providers) {
            Set<Class<? extends Service>> sets  = findAllClasses(provider);
            if(sets != null) {
                for(Class<? extends Service> cls : sets) {
                    try {
                        String className = cls.getName();
                        // For example, with provider "com.app" the class com.app.UserService is
                        // loaded, while com.app.UserService$Inner is skipped.
                        if(className.indexOf("$") < 0 && className.indexOf(provider) >= 0) {
                            Console.out.println("loading service class : " + cls.getName());
                            Service service = cls.newInstance();
                            broker.createService(service);
                        }
                    } catch(Throwable ex) {
                        Console.err.println(ex);
                    }
                }
            }
        }
    }

    /**
     * Runs the caller's setting callback on the gateway if one was given. createServiceBroker
     * calls this after both routes are added and before the gateway is registered with the broker.
     */
    protected void setupGateway(ApiGateway gateway) {

        if(getGatewaySetting() != null) {
            getGatewaySetting().setting(gateway);
        }
    }

    /**
     * Configures FreeMarker with the template path and default extension. The development flag
     * drives both template reloading and the reloading of message files with the
     * languages/messages prefix and the properties extension.
     */
    protected void setupTemplateEngine(ApiGateway gateway) {

        FreeMarkerEngine engine = new FreeMarkerEngine();
        engine.setTemplatePath (getTemplatePath());
        engine.setReloadable   (isDevelopmentMode());
        engine.setDefaultExtension(getTemplateExtension());
        engine.getConfiguration().setAutoFlush(true);
        engine.getConfiguration().setLogTemplateExceptions(true);
        engine.setMessageLoader(new DefaultMessageLoader("languages/messages","properties", isDevelopmentMode()));
        gateway.setTemplateEngine(engine);
    }

    protected boolean setupTransporter(ServiceBroker broker,String bus) {

        if(bus != null && bus.trim().length() > 0) {
            String busurl = bus.toLowerCase();
            int index = busurl.indexOf("nats");
            if(index >= 0) {
                broker.getConfig().setTransporter(new NatsTransporter(bus));
                return true;
            }
            index = busurl.indexOf("redis");
            if(index >= 0) {
                broker.getConfig().setTransporter(new RedisTransporter(bus));
                return true;
            }
            index = busurl.indexOf("kafka");
            if(index >= 0) {
                broker.getConfig().setTransporter(new KafkaTransporter(bus));
                return true;
            }
            index = busurl.indexOf("amqp");
            if(index >= 0) {
                broker.getConfig().setTransporter(new AmqpTransporter(bus));
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a reply header with a record count of zero.
     */
    public Headerable createHeader(String model,String method) {
        return createHeader(model, method, 0);
    }

    /**
     * Takes the default header from APIModel, fills it in for the given model and method, then
     * completes it with the record count. The after-call hook calls this with the gateway name and
     * request path.
     */
    public Headerable createHeader(String model,String method,int records) {

        Headerable head = APIModel.getDefaultHeaderable();
        head.obtain(model, method);
        head.composeComplete(records);
        return head;
    }

    /**
     * Builds the broker without starting it. The gateway is fully configured before it is
     * registered, and provider services are loaded last, after the Netty server, the gateway and
     * the health service.
     */
    public ServiceBroker createServiceBroker() {

        // Gateway
        ApiGateway gateway = new ApiGateway();
        setupTemplateEngine(gateway);
        // Runs before each routed call. An OPTIONS preflight only gets status 204 in its metadata.
        // Any other request gets the route, path, method, client address and a copy of every
        // request header in the call metadata.
        gateway.setBeforeCall((route, req, rsp, data) -> {

            Trace.info(this, "before: route=" + route.getPath() + ", path=" + req.getPath() + ", method=" + req.getMethod());
            Tree meta = data.getMeta();
            if(req.getMethod().equals("OPTIONS")) {
                meta.put("$statusCode", "204");
                return;
            } else {
                meta.put("route", route.getPath())
                    .put("path", req.getPath())
                    .put("method", req.getMethod())
                    .put("address", req.getAddress());
                // fetching headers
                Tree headers = meta.putMap("headers");
                Iterator<String> keys = req.getHeaders();
                while(keys.hasNext()) {
                    String key = keys.next();
                    String value = req.getHeader(key);
                    headers.put(key, value);
                }
                // Logs only the header names, not their values.
                Trace.info(this, "headers: " + ((Map<?, ?>) headers.asObject()).keySet());
            }
        });

        // Runs after each call. Unless meta has $raw set to "true" in any letter case, the reply
        // is rewrapped as head plus body. The reply is first copied into a temporary tree and the
        // original is cleared, because head and body are written into the same data object that
        // the gateway returns. A head already present in meta is used as is; otherwise one is
        // built from the gateway name, the request path and the record count.
        gateway.setAfterCall((route, req, rsp, data) -> {
            Trace.info(this, "after: route=" + route.getPath() + ", path=" + req.getPath() + ", method=" + req.getMethod());
            String raw = data.getMeta().get("$raw", (String) null);
            if(raw != null && "true".equalsIgnoreCase(raw)) return;

            boolean isList = data.isList() || data.isArray();
            Tree metahead   = data.getMeta().get("head");
            boolean  found  = metahead != null;
            // The record count comes from a top-level records field, or 0 if that field is
            // missing. A list or array reply counts its elements instead, so a reply of three
            // items gives 3.
            int records = data.get("records",0);
            if(isList) {
                records = data.size();
            }
            Tree tree = new Tree();
            tree.copyFrom(data);
            data.clear();

            // build response
            if(!found) {
                Headerable head = createHeader(gateway.getName(), req.getPath(), records);
                data.putObject("head", head);
            } else {
                data.putObject("head", metahead);
            }
            // The body keeps the shape of the reply: a list reply goes into a list and anything
            // else into a map, and then the saved copy is placed inside it.
            Tree body = null;
            if(isList) {
                body = data.putList("body");
            } else {
                body = data.putMap("body");
            }
            body.copyFrom(tree);
        });

        // API route mounted on apiPath; the "**" whitelist exposes every action through it.
        Route route = gateway.addRoute(new Route(getApiPath()));
        route.addToWhiteList("**");
        if(isCrossOrigin()) {
            // browsers refuse credentials with any origin, so they are allowed only with a named one
            route.use(new CorsHeaders(getAllowOrigin(), getAllowMethods(), getAllowHeaders(), null, isAllowCredentials() && !"*".equals(getAllowOrigin()), 0));
        }

        // Catch-all route with no prefix. MappingPolicy.ALL maps any path, and its middlewares
        // serve files from /public, redirect "/" to index.html with status 307, and answer
        // NotFound.
        Route staticRoute = gateway.addRoute(new Route());
        staticRoute.setMappingPolicy(MappingPolicy.ALL);
        staticRoute.use(new NotFound());
        staticRoute.use(new ServeStatic("/","/public"));
        staticRoute.use(new Redirector("/", "index.html", 307));

        // configurate gateway
        setupGateway(gateway);

        // Broker
        ServiceBroker broker = new ServiceBroker();
        broker.getConfig().setStrategyFactory(new RoundRobinStrategyFactory(isPreferLocal()));
        setupTransporter(broker, getTransporter());

        if(isGateWay()) { // set gateway service or not
            broker.createService(new NettyServer(getPort()));
        }

        broker.createService(gateway);

        // Health service
        broker.createService(new Service("health") {
            // Defines action check on the service named health. It ignores its input and always
            // returns result "OK", so it can be called as a liveness check.
            Action check = ctx -> {
                Tree tree = new Tree();
                tree.put("result", "OK");
                return tree;
            };
        });

        // load service from packages
        loadProviderPackages(broker, getProviderPackages());

        return broker;
    }

    public String getAllowHeaders() {
        return allowHeaders;
    }

    public String getAllowOrigin() {
        return allowOrigin;
    }

    public String getAllowMethods() {
        return allowMethods;
    }

    public String getApiPath() {
        return apiPath;
    }

    public int getPort() {
        return port;
    }

    public String getProviderPackages() {
        return providerPackages;
    }

    public String getTemplateExtension() {
        return templateExtension;
    }

    public String getTemplatePath() {
        return templatePath;
    }

    public String getTransporter() {
        return transporter;
    }

    public boolean isAllowCredentials() {
        return allowCredentials;
    }

    public boolean isCrossOrigin() {
        return crossOrigin;
    }

    public boolean isDevelopmentMode() {
        return developmentMode;
    }

    public boolean isGateWay() {
        return gateWay;
    }

    public boolean isPreferLocal() {
        return preferLocal;
    }

    /**
     * Each flag is read with the current value as its fallback, so settings made earlier through
     * setters are kept when that flag is absent. Null args leaves every setting unchanged. The
     * CORS origin, methods, headers and credentials settings have no flags here and are changed
     * only through their setters.
     */
    public void readArguments(String[] args) {

        if(args == null) return ;
        setPort(Arguments.getInteger(args, getPort(), "-p","-port"));
        setTransporter(Arguments.getString(args, getTransporter(), "-bus","-tr","-trans"));
        setApiPath(Arguments.getString(args, getApiPath(),"-ap","-apath"));
        setProviderPackages(Arguments.getString(args, getProviderPackages(), "-pvp","-packages"));
        setGateWay(Arguments.getBoolean(args, isGateWay(), "-gw","-gateway"));
        setPreferLocal(Arguments.getBoolean(args, isPreferLocal(), "-pf","-prefer"));
        setDevelopmentMode(Arguments.getBoolean(args, isDevelopmentMode(), "-dev","-development"));
        setTemplatePath(Arguments.getString(args, getTemplatePath(),"-tp","-template"));
        setTemplateExtension(Arguments.getString(args, getTemplateExtension(), "-tx","-extension"));
        setCrossOrigin(Arguments.getBoolean(args, isCrossOrigin(), "-cors","-cross"));
    }

    public void setAllowCredentials(boolean allowCredentials) {
        this.allowCredentials = allowCredentials;
    }

    public void setAllowHeaders(String allowHeaders) {
        this.allowHeaders = allowHeaders;
    }

    public void setAllowOrigin(String allowOrigin) {
        this.allowOrigin = allowOrigin;
    }

    public void setAllowMethods(String allowMethods) {
        this.allowMethods = allowMethods;
    }

    public void setApiPath(String apiPath) {
        this.apiPath = apiPath;
    }

    public void setCrossOrigin(boolean crossOrigin) {
        this.crossOrigin = crossOrigin;
    }

    public void setDevelopmentMode(boolean developmentMode) {
        this.developmentMode = developmentMode;
    }

    public void setGateWay(boolean gateWay) {
        this.gateWay = gateWay;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setPreferLocal(boolean preferLocal) {
        this.preferLocal = preferLocal;
    }

    public void setProviderPackages(String providerPackages) {
        this.providerPackages = providerPackages;
    }

    public void setTemplateExtension(String templateExtension) {
        this.templateExtension = templateExtension;
    }

    public void setTemplatePath(String templatePath) {
        this.templatePath = templatePath;
    }

    /**
     * Setting gateway.<br/><br/>
     * <pre>{@code
     * ServiceApplication sa = new ServiceApplication();
     * sa.settingGateway(gateway -> {
     *     // gateway setting.
     * });
     * sa.startupApplication();
     *
     * }</pre>
     *
     * @param setting The callback.
     */
    public void settingGateway(SettingInterface setting) {
        this.gatewaySetting = setting;
    }

    public void setTransporter(String transporter) {
        this.transporter = transporter;
    }

    /**
     * Starts the broker without a shutdown hook, so stopping the broker is left to the caller.
     */
    public ServiceBroker startupApplication() throws Exception {
        return startupApplication(false);
    }

    /**
     * Builds and starts the broker, then asks it for $node.services and logs each service's name
     * and nodes when the reply arrives. That logging runs in a callback and does not hold up the
     * return. With addShutdownHook set, the broker is stopped when the JVM shuts down.
     */
    public ServiceBroker startupApplication(boolean addShutdownHook) throws Exception {

        ServiceBroker broker = createServiceBroker();
        broker.start();

        broker.call("$node.services").then((result) -> {
            for(Tree serviceInfo : result) {
                Trace.info(this, "Service: " + serviceInfo.get("name", "") + ", nodes : " + serviceInfo.get("nodes"));
            }
        });

        if(addShutdownHook) {
            Runtime.getRuntime().addShutdownHook(new Thread() {
                @Override
                public void run() {
                    Console.out.println("Service stop ..."+ "\n");
                    broker.stop();
                }
            });
        }

        return broker;
    }

    /**
     * Shows only the core settings; the template and CORS settings are not included.
     */
    @Override
    public String toString() {
        return new StringBuilder().append(super.toString())
                .append("{apiPath="         ).append(apiPath         )
                .append(", port="           ).append(port            )
                .append(", transporter="    ).append(transporter     )
                .append(", gateWay="        ).append(gateWay         )
                .append(", preferLocal="    ).append(preferLocal     )
                .append(", providerPackages=").append(providerPackages)
                .append("}").toString();
    }
}
