// Stand-in for Instabug's OkHttp logger (com.instabug.library.okhttplogger): Instabug is an
// outside service not part of this build, so the interceptor logs nothing and passes the call on.
package com.instabug.library.okhttplogger;

import java.io.IOException;
import okhttp3.Interceptor;
import okhttp3.Response;

public class InstabugOkhttpInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        return chain.proceed(chain.request());
    }
}
