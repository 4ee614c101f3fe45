/*
 * Reads installation settings from config/configcomponents.properties under the sonicmq.home
 * system property and applies them to a management domain reached over a JMS connector. The
 * constructor opens the shared Logger on standard output and runs init. init loads the properties,
 * connects, checks the named authentication domain and authorization policy when a secured broker
 * is wanted, and builds a container. When a broker view path is set, it also creates or reuses a
 * broker, saves the container and registers the broker in it. A version conflict on a container
 * save is written back to the same properties file as VERSION_OUTOFSYNC=true, so a later run logs
 * an existing broker instead of failing.
 */
package com.bradetec.mq.install;

import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mf.common.IDirectoryAdminService;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.dirconfig.VersionOutofSyncException;
import com.bradetec.mf.common.util.Container;
import com.bradetec.mf.jmx.client.DirectoryServiceProxy;
import com.bradetec.mf.jmx.client.JMSConnectorAddress;
import com.bradetec.mf.jmx.client.JMSConnectorClient;
import com.bradetec.mf.mgmtapi.config.IAuthenticationDomainBean;
import com.bradetec.mf.mgmtapi.config.IContainerBean;
import com.bradetec.mf.mgmtapi.config.gen.IAbstractContainerBean;
import com.bradetec.mq.mgmtapi.config.IAcceptorTcpsBean;
import com.bradetec.mq.mgmtapi.config.IAuthorizationPolicyBean;
import com.bradetec.mq.mgmtapi.config.IBrokerBean;
import com.bradetec.mq.mgmtapi.config.MQMgmtBeanFactory;
import com.bradetec.mq.mgmtapi.config.gen.IAbstractAcceptorsBean;
import com.bradetec.mq.mgmtapi.config.gen.IAbstractBrokerBean;
import com.bradetec.mx.config.ConfigServiceException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Properties;

import javax.management.MBeanException;
import javax.management.ObjectName;
import javax.management.ReflectionException;

public class MFConfigAPIClient {

    private String domainName;
    private String connectionUrl;
    private String userName;
    private String password;
    private String containerViewPath;
    private String managementNode;
    private String brokerViewPath;
    private String controlNumber;
    private String brokerPort;
    private boolean securityEnabled = false;
    private String authDomain;
    private String authPolicy;
    private Properties properties;
    private MQMgmtBeanFactory beanFactory;
    private IAuthenticationDomainBean authDomainBean;
    private IAuthorizationPolicyBean authPolicyBean;
    private IContainerBean containerBean;
    private IBrokerBean brokerBean;
    private String sonicHome;
    private IDirectoryAdminService directoryService = null;
    /**
     * The connect timeout in milliseconds: 60*1000 = 60000, which is one minute.
     */
    private long timeout = 60*1000L;
    /**
     * Set by loadProperties only when BROKER_VIEWPATH is present and non-empty. It gates the
     * security check and broker creation, and it moves the container save from createContainer
     * into deployBroker.
     */
    private boolean deployBroker = false;
    /**
     * Loaded from VERSION_OUTOFSYNC. When true, deployBroker logs an existing broker instead of
     * throwing.
     */
    private boolean versionOutOfSync = false;
    /**
     * A static stream handed to Logger by every constructor. cleanup sets it to null for all
     * instances.
     */
    private static OutputStream output = System.out;
    
    /**
     * All the work happens here. When the constructor returns, the domain has been updated; a
     * failure propagates out of init instead.
     */
    public MFConfigAPIClient() throws Exception {
        Logger.createWriter(output);
        init();
    }

    /**
     * On any failure, the message is logged and the held references are released before the same
     * exception is rethrown to the caller.
     */
    protected void init() throws Exception {
        try {
            loadProperties();
            configure();
        }catch(Exception e) {
            Logger.logMessage("[error]" + e.getMessage());
            cleanup();
            throw e;
        }
    }

    /**
     * Order matters here. The connection must exist before any bean lookup, the security beans are
     * checked before anything is created, and the container bean must exist before deployBroker
     * saves it and adds the broker to it.
     */
    private void configure() throws Exception {
        connect();
        if(deployBroker && getSecurityEnabled()) {
            checkAuthentication();
        }
        if(getContainerViewPath() != null) {
            createContainer();
        }
        if(deployBroker) {
            deployBroker();
        }
    }

    private void connect() throws Exception {
        beanFactory = new MQMgmtBeanFactory();
        JMSConnectorClient connectorClient = 
            new JMSConnectorClient();
        Hashtable jmsProperties = new Hashtable();
        jmsProperties.put("BrokerURL", connectionUrl);
        jmsProperties.put("DefaultUser", userName);
        jmsProperties.put("DefaultPassword", password);

        // Example: the domain name Domain1 gives the MBean name "Domain1.DIRECTORY
        // SERVICE:ID=DIRECTORY SERVICE". A missing DOMAIN_NAME makes the prefix the text "null".
        String dirObjectName = getDomainName() + "." + "DIRECTORY SERVICE:ID=DIRECTORY SERVICE";

        // Waits up to timeout (60000 ms) for the connection. The directory proxy and the bean
        // factory below both depend on it.
        connectorClient.connect(new JMSConnectorAddress(jmsProperties),timeout);

        directoryService = 
            new DirectoryServiceProxy(
                connectorClient, new ObjectName(dirObjectName)); 
    
        beanFactory.connect(directoryService);
        Logger.logMessage("[echo]Successfully connected to MF Domain: " +
                                  getDomainName());
    }

    /**
     * Both beans are looked up before either is checked, so a missing domain is reported before a
     * missing policy.
     */
    private void checkAuthentication() throws Exception {
        authDomainBean = beanFactory.
            getAuthenticationDomainBean(getAuthDomain());  
    
        authPolicyBean = beanFactory.
            getAuthorizationPolicyBean(getAuthPolicy());
    
        // A name that the domain does not hold looks up no bean.
        if(authDomainBean == null)
            throw new Exception("Authentication Domain " +
                                            getAuthDomain() + " doesn't exist.");
    
        if(authPolicyBean == null)
            throw new Exception("Authorization Policy " +
                                            getAuthPolicy() + " doesn't exist.");
    }

    /**
     * Any MgmtException from the lookup counts as the broker being absent. On success the found
     * bean stays in brokerBean, where deployBroker and addBrokerToContainer reuse it.
     */
    private boolean brokerExists() {
        boolean exist = false;
        try {
            brokerBean = beanFactory.
                getBrokerBean(getBrokerViewPath());
            exist = true;
        }catch (MgmtException ex){
           // ignore error
        }
        return exist;
    }

    /**
     * An empty view path returns without creating anything. configure never calls this with a null
     * path.
     */
    private void createContainer() throws Exception {
        if(getContainerViewPath().length() == 0){
            return;
        }
        containerBean = beanFactory.
            createContainerBean(getContainerViewPath());
        IAbstractContainerBean.IAbstractConnectionType itemContainerConType = 
            containerBean.getConnection();

        // The container gets the same URL and credentials that this client used to connect.
        itemContainerConType.setConnectionURLs(connectionUrl);
        itemContainerConType.setDefaultUser(userName);
        itemContainerConType.setDefaultPassword(password);

        // setManagementNode ignores empty values, so this is skipped unless MANAGEMENT_NODE held
        // text.
        if(getManagementNode() != null) {
            itemContainerConType.setManagementNode(getManagementNode());
        }

        // When a broker will be deployed, the save waits until deployBroker has stored the broker
        // bean.
        if(deployBroker == false) {
            saveContainer();
        }
    }

    private void saveContainer() throws Exception {
        try {
            //save configuration
            beanFactory.
                saveContainerBean(containerBean);	
        }
        catch(MgmtException e){
            // A version conflict is recorded in the properties file and rethrown as
            // ConfigUpdateException; any other failure is rethrown as it is.
            if((e.getLinkedException()) instanceof
                   ConfigServiceException) {
                ConfigServiceException ex = (ConfigServiceException)
                    e.getLinkedException();
                if(ex.getLinkedException() instanceof VersionOutofSyncException) {
                   markVersionOutOfSync();
                   throw new ConfigUpdateException(e.getLinkedException());
                }
            }
            throw e;
        }
        Logger.logMessage("[echo]Container configuration is stored: "
                                  + getContainerViewPath());
        
        // Runs only after a successful save, so the exported XML reflects what the directory now
        // holds.
        writeContainerXml();
    }
    
    /**
     * Fetches the saved element by the bean's config name and exports its boot configuration for
     * domainName. If the directory returns no element, the file is still written, with empty
     * content.
     */
    private void writeContainerXml() throws Exception {
        String container = "";
        String name = ((IMgmtBase) containerBean).getConfigBeanName();
        IDirElement element = directoryService.getElement(name, false);
        if (element != null) {
            container = Container.exportContainerBootConfiguration(element,
                domainName);
        }
        
        // Example: sonicHome /opt/mq gives /opt/mq/container.xml on a system whose separator is
        // "/".
        String fname = sonicHome + File.separator + "container.xml";
        File file = new File(fname);
        writeFile(container, file);
    }
    
    /**
     * Replaces any existing file, encoding the text with the platform default charset.
     */
    private void writeFile(String cnf, File file) throws Exception {
        file.delete();
        FileOutputStream fos = new FileOutputStream(file);
        fos.write(cnf.getBytes());
        fos.close();
    }

    private void deployBroker() throws Exception {
        if(getBrokerViewPath().length() == 0){
            return;
        }
        // An existing broker fails the run unless an earlier run recorded a version conflict. In
        // that case the found bean is reused, and the container save and broker registration are
        // tried again.
        if(brokerExists()) {
            if (versionOutOfSync) {
                Logger.logMessage("[echo]Broker <" + 
                    getBrokerViewPath() +
                    "> already exists.");

            } else {
                throw new Exception("Broker <" +
                    getBrokerViewPath() +
                    "> already exists.");
            }
        } else {
            brokerBean = beanFactory.
                createBrokerBean(getBrokerViewPath());
            brokerBean.getProductInformation().
                setControlNumber(getControlNumber());
        
            IAbstractAcceptorsBean acceptorsBean = brokerBean.getAcceptorsBean();
            if(acceptorsBean.getAcceptorList().getCount() == 1) {
                ((IAcceptorTcpsBean)acceptorsBean.getAcceptorList().getAcceptorItem(0)).
                    setAcceptorUrl("tcp://localhost:" + getBrokerPort());
            }

            // Names the same domain and policy whose existence checkAuthentication already
            // confirmed in configure.
            if(getSecurityEnabled()) {
                IAbstractBrokerBean.IAbstractSecurityParametersType secParam = 
                    (IAbstractBrokerBean.IAbstractSecurityParametersType) brokerBean.getBrokerSecurityParameters();
                secParam.setEnableSecurity(true);
                brokerBean.setAuthenticationDomain(getAuthDomain());
                brokerBean.setAuthorizationPolicy(getAuthPolicy());
            }

            // The broker is stored before the container is saved, and the container is saved
            // before it gets an entry that refers to the broker.
            beanFactory.saveBrokerBean(brokerBean);
            Logger.logMessage("[echo]Broker configuration is stored: " + 
                                      getBrokerViewPath());
        }
        // Both branches reach here, so the container is saved and given the broker entry whether
        // the broker is new or reused.
        saveContainer();
        addBrokerToContainer();
    }

    /**
     * Adds an auto-start entry that refers to brokerBean, keyed by the broker's view name tail,
     * then saves the container again. A version conflict is handled as in saveContainer, but
     * container.xml is not rewritten here.
     */
    private void addBrokerToContainer() throws Exception {
        IAbstractContainerBean.IAbstractComponentsType components = 
            containerBean.getComponents();

        IContainerBean.IStartupParams entry = components.createEntry();
        entry.setConfigRef(brokerBean);
        entry.setAutoStart(true);
        components.addEntry(((IMgmtBeanBase)brokerBean).getViewNameTail(), entry);

        try {
            //save configuration
            beanFactory.
                saveContainerBean(containerBean);
        }
        catch(MgmtException e){
            if(e.getLinkedException() instanceof
               ConfigServiceException) {
                ConfigServiceException ex = (ConfigServiceException)
                    e.getLinkedException();
                if(ex.getLinkedException() instanceof VersionOutofSyncException) {
                    markVersionOutOfSync();
                    throw new ConfigUpdateException(e.getLinkedException());
                }
            }
            throw e;
        }
        Logger.logMessage("[echo]Broker succesfully deployed.");
    }

    /**
     * Fails at once if sonicmq.home is unset. Example: /opt/mq gives the file
     * /opt/mq/config/configcomponents.properties. A missing key leaves its field null, except the
     * management node, which the setter keeps unchanged.
     */
    public void loadProperties() throws Exception {
        sonicHome = System.getProperty("sonicmq.home");
        if(sonicHome == null)
            throw new Exception("Install path isn't specified");
        String fileName = sonicHome + File.separator + "config" + 
            File.separator + "configcomponents.properties";
        properties = new Properties();
        try (FileInputStream in = new FileInputStream(fileName)) {
            properties.load(in);
        }

        setDomainName(properties.getProperty("DOMAIN_NAME"));
        setConnectionURL(properties.getProperty("MANAGEMENT_CONNECTION_URL"));
        setUserName(properties.getProperty("USER_NAME"));
        setPassword(properties.getProperty("PASSWORD"));
        setContainerViewPath(properties.getProperty("CONTAINER_VIEWPATH"));
        setManagementNode(properties.getProperty("MANAGEMENT_NODE"));
        setBrokerViewPath(properties.getProperty("BROKER_VIEWPATH"));
        setBrokerPort(properties.getProperty("TCP_ACCEPTOR_PORT"));
        setControlNumber(properties.getProperty("CONTROL_NUMBER"));
        // Boolean.parseBoolean returns true only for "true" in any letter case, so a missing or
        // other value turns security off.
        setSecurityEnabled(Boolean.parseBoolean(properties.getProperty("ENABLE_SECURITY")));
        // AUTH_DOMAIN and AUTH_POLICY are read only when security is on; otherwise they stay null.
        if(getSecurityEnabled()) {
            setAuthDomain(properties.getProperty("AUTH_DOMAIN"));
            setAuthPolicy(properties.getProperty("AUTH_POLICY"));
        }
        if(!(getBrokerViewPath() == null || getBrokerViewPath().length() == 0)) {
            deployBroker = true;
        }
        
        // A missing key, or any value other than "true" in any case, leaves versionOutOfSync
        // false.
        versionOutOfSync = properties.getProperty("VERSION_OUTOFSYNC")==null ?
            false : Boolean.parseBoolean(properties.getProperty("VERSION_OUTOFSYNC"));
    }
    
    /**
     * Rewrites the whole properties file with VERSION_OUTOFSYNC=true so the next run tolerates an
     * existing broker; comments and key order are lost, and a write error is logged.
     */
    private void markVersionOutOfSync() {
        // The flag is set in the loaded Properties before the file is rewritten, so every loaded
        // key is written back along with it.
        properties.setProperty("VERSION_OUTOFSYNC", Boolean.TRUE.toString());
        String fileName = sonicHome + File.separator + "config" + 
            File.separator + "configcomponents.properties";
        File file = new File(fileName);
        OutputStream writer;
        try{
            file.delete();
            writer = new FileOutputStream(file);
            properties.store(writer, null);
            writer.close();
        }catch (Exception ex){
            Logger.logMessage("[error]" + ex.getMessage());
        }
    }
    
    /**
     * Drops the references held by this client and the shared static output. The connector itself
     * is not disconnected here.
     */
    public void cleanup() {
        directoryService = null;
        beanFactory = null;
        containerBean = null;
        brokerBean = null;
        output = null;
        authDomainBean = null;
        authPolicyBean = null;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    public String getDomainName() {
        return domainName;
    }

    public void setConnectionURL(String connectionUrl) {
        this.connectionUrl = connectionUrl;
    }

    public String getConnectionURL() {
        return connectionUrl;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserName() {
        return userName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPassword() {
        return password;
    }

    public void setContainerViewPath(String containerViewPath) {
        this.containerViewPath = containerViewPath;
    }

    public String getContainerViewPath() {
        return containerViewPath;
    }

    public void setManagementNode(String managementNode) {
        // A missing or empty value leaves any earlier node unchanged, so no node is set on the
        // container.
        if(managementNode == null || managementNode.length() == 0){
            return;
        }
        this.managementNode = managementNode;
    }

    public String getManagementNode() {
        return managementNode;
    }

    public void setBrokerViewPath(String brokerViewPath) {
        this.brokerViewPath = brokerViewPath;
    }

    public String getBrokerViewPath() {
        return brokerViewPath;
    }

    public void setControlNumber(String controlNumber) {
        this.controlNumber = controlNumber;
    }

    public String getControlNumber() {
        return controlNumber;
    }

    public void setBrokerPort(String brokerPort) {
        this.brokerPort = brokerPort;
    }

    public String getBrokerPort() {
        return brokerPort;
    }

    public boolean getSecurityEnabled() {
        return securityEnabled;
    }
    
    public void setSecurityEnabled(boolean securityEnabled) {
        this.securityEnabled = securityEnabled;
    }

    public void setAuthDomain(String authDomain) {
        this.authDomain = authDomain;
    }

    public String getAuthDomain() {
        return authDomain;
    }

    public void setAuthPolicy(String authPolicy) {
        this.authPolicy = authPolicy;
    }

    public String getAuthPolicy() {
        return authPolicy;
    }


    /**
     * Runs the whole update through the constructor. The process exits with 0 on success, or with
     * -1 on any Throwable after its cause chain has been logged.
     */
    public static void main(String[] args) {
        try {
            MFConfigAPIClient client = new MFConfigAPIClient();
            Logger.logMessage("[echo]Finished successfully");
            client.cleanup();
            System.exit(0);
        } catch (Throwable t) {
            try {
                // The trace is rendered in memory so that it reaches the same Logger output as the
                // other messages. The PrintWriter's auto-flush pushes each printed line into the
                // buffer.
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                PrintWriter pw = new PrintWriter(baos, true);
                printStackTrace(pw, t);
                String str = new String(baos.toByteArray());
                Logger.logMessage(str);
            } catch(Exception ex) {
                // do nothing
            }
            // Logged even if rendering the trace failed, so every failure ends with this line.
            Logger.logMessage("Failed to store configuration.");
            System.exit(-1);
        }
    }
    
    /**
     * Prints the throwable, then recurses into the cause held by JMX, reflection, MgmtException or
     * ConfigServiceException wrappers. A MgmtException that links a ConfigServiceException skips
     * that layer and goes straight to its linked exception. The "Caused by..." markers go to
     * standard error, not to pw, and recursion stops at a type not listed here.
     */
    public static void printStackTrace(PrintWriter pw, Throwable t) {
        // Example: a ConfigUpdateException built from a message has no linked throwable, so t
        // becomes null and nothing is printed for it. One built from a throwable prints that
        // throwable instead of itself.
        if (t instanceof ConfigUpdateException) {
            t = ((ConfigUpdateException) t).getLinkedThrowable();
        }
        // A wrapper without a cause ends the chain.
        if (t == null) {
            return;
        }
        t.printStackTrace(pw);

        if (t instanceof ReflectionException) {
            System.err.println("Caused by...");
            printStackTrace(pw, ((ReflectionException) t).getTargetException());
        } else if (t instanceof MBeanException) {
            System.err.println("Caused by...");
            printStackTrace(pw, ((MBeanException) t).getTargetException());
        } else if (t instanceof java.lang.reflect.InvocationTargetException) {
            System.err.println("Caused by...");
            printStackTrace(pw,
                ((java.lang.reflect.InvocationTargetException) t).getTargetException());
        } else if (t instanceof javax.management.RuntimeOperationsException) {
            System.err.println("Caused by...");
            printStackTrace(pw,
                ((javax.management.RuntimeOperationsException) t).getTargetException());
        } else if (t instanceof MgmtException) {
            System.err.println("Caused by...");
            if(((MgmtException) t).getLinkedException() instanceof
               ConfigServiceException) {
                printStackTrace(pw, ((ConfigServiceException)((MgmtException) t).getLinkedException()).getLinkedException());
            } else {
                printStackTrace(pw, ((MgmtException) t).getLinkedException());
            }
        } else if (t instanceof ConfigServiceException) {
            System.err.println("Caused by...");
            printStackTrace(pw, ((ConfigServiceException) t).getLinkedException());
        }
    }
}
