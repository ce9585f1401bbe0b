// Stand-in for ARouter's API: the object-serialization service type (no provider is registered here).
package com.alibaba.android.arouter.facade.service;

public interface SerializationService {
}
