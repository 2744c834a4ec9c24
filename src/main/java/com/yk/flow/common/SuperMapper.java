package com.yk.flow.common;

/**
 * 所有的数据层接口都要继承此接口
 *
 */
public interface SuperMapper {

}
