package garvidor.companyapp.training.Component;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/* the folder of the update apk; res/xml/provider_paths.xml shares it through the FileProvider */
public class ProviderFindFile {

    private final Context context;

    public ProviderFindFile(Context context) {
        this.context = context;
    }

    public File getPathEnviroment() {
        return context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
    }
}
