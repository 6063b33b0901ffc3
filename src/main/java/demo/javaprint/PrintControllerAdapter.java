/*
 * Registers a single route, POST on "/", with the AndServer framework and binds it to a push
 * handler. One PrintController is created per adapter and is both the handler's host and the
 * object the base class gets from getHost.
 */
package demo.javaprint;

import com.yanzhenjie.andserver.framework.handler.MappingAdapter;
import com.yanzhenjie.andserver.framework.handler.RequestHandler;
import com.yanzhenjie.andserver.framework.mapping.Addition;
import com.yanzhenjie.andserver.framework.mapping.Mapping;
import com.yanzhenjie.andserver.framework.mapping.Method;
import com.yanzhenjie.andserver.framework.mapping.Path;

import java.util.LinkedHashMap;
import java.util.Map;

public final class PrintControllerAdapter extends MappingAdapter {
    private PrintController mHost;
    private Map<Mapping, RequestHandler> mMappingMap;

    public PrintControllerAdapter() {
        this.mHost = new PrintController();
        // LinkedHashMap keeps mappings in registration order for the base class's lookups.
        this.mMappingMap = new LinkedHashMap<>();

        Mapping mapping = new Mapping();
        Path path = new Path();
        path.addRule("/");
        mapping.setPath(path);
        Method method = new Method();
        method.addRule("POST");
        mapping.setMethod(method);
        Addition addition = new Addition();
        // The empty Addition and null CrossOrigin leave CORS to the headers that push writes
        // itself.
        this.mMappingMap.put(mapping, new PrintControllerPushHandler(this.mHost, mapping, addition, null));
    }

    @Override
    protected Map<Mapping, RequestHandler> getMappingMap() {
        return this.mMappingMap;
    }

    @Override
    protected PrintController getHost() {
        return this.mHost;
    }
}
