package spark.fizz.andserver.processor.generator;

import android.content.Context;

import com.yanzhenjie.andserver.register.OnRegister;
import com.yanzhenjie.andserver.register.Register;

import demo.javaprint.PrintControllerAdapter;

// Found by AndServer through the asset "spark.fizz.andserver": maps POST / to PrintControllerPushHandler
public final class AdapterRegister implements OnRegister {

    @Override
    public void onRegister(Context context, String group, Register register) {
        register.addAdapter(new PrintControllerAdapter());
    }
}
