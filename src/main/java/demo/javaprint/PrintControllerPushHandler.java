/*
 * Handles a matched request: takes the body only for methods that allow one, reads the "printer"
 * query parameter with "A" as the default, calls PrintController.push and wraps the returned text
 * in an ObjectView as the response output.
 */
package demo.javaprint;

import android.text.TextUtils;

import com.yanzhenjie.andserver.error.ParamValidateException;
import com.yanzhenjie.andserver.framework.cross.CrossOrigin;
import com.yanzhenjie.andserver.framework.handler.MappingHandler;
import com.yanzhenjie.andserver.framework.mapping.Addition;
import com.yanzhenjie.andserver.framework.mapping.Mapping;
import com.yanzhenjie.andserver.framework.view.ObjectView;
import com.yanzhenjie.andserver.framework.view.View;
import com.yanzhenjie.andserver.http.HttpMethod;
import com.yanzhenjie.andserver.http.HttpRequest;
import com.yanzhenjie.andserver.http.HttpResponse;
import com.yanzhenjie.andserver.http.RequestBody;

public final class PrintControllerPushHandler extends MappingHandler {
    private Object mHost;
    public PrintControllerPushHandler(Object host, Mapping mapping, Addition addition, CrossOrigin crossOrigin){
        super(host, mapping, addition, crossOrigin);
        this.mHost= host;
    }

    @Override
    protected View onHandle(HttpRequest request, HttpResponse response) throws Throwable {
        String path = request.getPath();
        HttpMethod method = request.getMethod();
        RequestBody requestBody = null;
        if(method.allowBody()) {
            requestBody = request.getBody();
        }
        getPathVariable(path);
        String query = request.getQuery("printer");
        // Both a missing and an empty "printer" parameter fall back to "A".
        if(TextUtils.isEmpty(query)){
            query = "A";
        }

        String printer;
        try {
            printer = String.valueOf(query);
        } catch(Throwable throwable) {
            throw new ParamValidateException(throwable);
        }

        // The cast depends on the adapter passing a PrintController as host; push also sets the
        // status and headers on the same response.
        Object result = ((PrintController)this.mHost).push(requestBody, printer, response);
        return new ObjectView(true, result);
    }


}
