/*
 * Run by ARouter.getInstance().inject for BKBaseFragmentActivity: copies the userPath intent extra
 * into the target activity's userPath field.
 */
package com.welvodor.breader.commonlib.external;

import com.alibaba.android.arouter.facade.service.SerializationService;
import com.alibaba.android.arouter.facade.template.ISyringe;
import com.alibaba.android.arouter.launcher.ARouter;

public class BKBaseFragmentActivity$$ARouter$$Autowired implements ISyringe {
    private SerializationService serializationService;
    @Override 
    public void inject(Object target) {
        serializationService = ARouter.getInstance().navigation(SerializationService.class);
        BKBaseFragmentActivity substitute = (BKBaseFragmentActivity) target;
        // Assigns null when the extra is absent, which leaves room for the fallbacks in onCreate.
        substitute.userPath = substitute.getIntent().getStringExtra("userPath");
    }
}
