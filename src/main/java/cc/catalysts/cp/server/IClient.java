package cc.catalysts.cp.server;

import org.springframework.beans.factory.DisposableBean;

/**
 * Marker interface for clients which are disposed by the container as {@link DisposableBean}.
 */
public interface IClient extends DisposableBean {

}
