/*
 * Copies bean properties between objects of possibly different classes through JavaBeans
 * introspection. Readable source properties are indexed by name. Then each writable destination
 * property with the same name and a compatible type gets the source value through its setter.
 */
package com.telnonor.base.dao.utils;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 实体工具类
 */
public class UtilsEntity {
	private static Logger log = LoggerFactory.getLogger(UtilsEntity.class);

	/**
	 * 复制实体属性：把 src 中可读的属性写入 dest 中同名、类型相容的可写属性。
	 */
	public static void copyEntity(Object src, Object dest) {
		// A null on either side is a silent no-op rather than an error.
		if (src == null || dest == null) {
			return;
		}
		try {
			Map<String, PropertyDescriptor> srcProps = new HashMap<String, PropertyDescriptor>();
			for (PropertyDescriptor pd : Introspector.getBeanInfo(src.getClass()).getPropertyDescriptors()) {
				if (pd.getReadMethod() != null) {
					srcProps.put(pd.getName(), pd);
				}
			}
			BeanInfo destInfo = Introspector.getBeanInfo(dest.getClass());
			for (PropertyDescriptor pd : destInfo.getPropertyDescriptors()) {
				Method writer = pd.getWriteMethod();
				PropertyDescriptor srcPd = srcProps.get(pd.getName());
				if (writer == null || srcPd == null) {
					continue;
				}
				Class<?> type = writer.getParameterTypes()[0];
				// Types must match by assignability, so a Long getter never feeds a primitive long
				// setter, while a null source value is copied as null over the destination's
				// value.
				if (!type.isAssignableFrom(srcPd.getPropertyType())) {
					continue;
				}
				writer.invoke(dest, srcPd.getReadMethod().invoke(src));
			}
		} catch (Exception e) {
			log.error("复制实体属性出错", e);
			throw new IllegalStateException("复制实体属性出错", e);
		}
	}
}
