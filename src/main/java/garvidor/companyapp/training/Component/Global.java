/*
 * Creates one ProviderFindFile when the app starts and shares it statically, so it is set before
 * any activity's onCreate.
 */
package garvidor.companyapp.training.Component;

import android.app.Application;

public class Global extends Application {

    private static ProviderFindFile providerFindFile;

    public static ProviderFindFile getProviderFindFile() {
        return providerFindFile;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        providerFindFile = new ProviderFindFile(this);
    }
}
