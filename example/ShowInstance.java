/*
 * Does an admin page's part: builds the request the page would get and shows what the beans read
 * of one instance. Run after the build:
 *
 *   java -cp "target/classes:target/lib/*" example/ShowInstance.java example/serverroot https-test
 */

import com.meltatra.iws.admin.beans.DocRootBean;
import com.meltatra.iws.admin.beans.SelectClassBean;
import com.meltatra.iws.admin.beans.VSBean;
import com.meltatra.iws.admin.beans.VSInfoBean;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

/**
 * Prints one instance's listen sockets under a server root, then each class's virtual servers with
 * their document root and URL. It does this by feeding the admin beans a request built here
 * instead of one from a servlet container.
 */
public class ShowInstance {

    public static void main(String[] args) throws Exception {
        // args[0] is the server root and args[1] the instance name. params is the whole parameter
        // set of the request below and is read on each getParameter call, so a put made later is
        // seen by beans that already hold the request.
        String sroot = args[0];
        final Properties params = new Properties();
        params.put("INSTANCE_NAME", args[1]);

        // stands in for the request that the admin server hands its pages
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(
            HttpServletRequest.class.getClassLoader(), new Class[] {HttpServletRequest.class},
            new InvocationHandler() {
                // Answers only getParameter, from params, and getRequestURI, with a fixed
                // admin-server path. Any other request method a bean calls throws
                // UnsupportedOperationException carrying that method's name, which shows what must
                // be answered here.
                public Object invoke(Object proxy, Method method, Object[] a) {
                    if (method.getName().equals("getParameter"))
                        return params.get(a[0]);
                    if (method.getName().equals("getRequestURI"))
                        return "/https-admserv/bin/ShowInstance";
                    throw new UnsupportedOperationException(method.getName());
                }
            });

        VSBean sockets = new VSBean();
        sockets.init(sroot, request);
        String[] ls = sockets.getListenSockets();
        System.out.println("Listen sockets of " + args[1] + ":");
        // getIps and getPorts are indexed alongside getListenSockets: entry i of each describes
        // the same socket. Both are called again on each pass.
        for (int i = 0; i < ls.length; i++)
            System.out.println("  " + ls[i] + "  " + sockets.getIps()[i] + ":" + sockets.getPorts()[i]);

        SelectClassBean classes = new SelectClassBean();
        classes.init(sroot, request);
        String[] ids = classes.getClasses();
        for (int i = 0; i < ids.length; i++) {
            System.out.println("Class " + ids[i] + ":");
            // The request handed to DocRootBean.init carries the current class as CLASS_NAME. The
            // entry is overwritten for each class, so every DocRootBean is built while the request
            // names its own class.
            params.put("CLASS_NAME", ids[i]);
            DocRootBean docroots = new DocRootBean();
            docroots.init(sroot, request);
            String[] vs = docroots.getVsIds();
            for (int j = 0; j < vs.length; j++) {
                VSInfoBean info = new VSInfoBean();
                // A fresh VSInfoBean is set up for each virtual server id, and its URL is derived
                // with the listen sockets read above.
                info.init(sroot, request, vs[j]);
                System.out.println("  " + vs[j] + "  docroot " + docroots.getFileName(vs[j]) + "  url "
                    + info.getURL(sroot, request, ls));
            }
        }
    }
}
