// Stand-in of the host server: the base of its SOAP clients, a proxy made by Apache CXF.
package com.belrorel.webservice.soap.client;

import org.apache.cxf.endpoint.Client;
import org.apache.cxf.frontend.ClientProxy;
import org.apache.cxf.interceptor.LoggingInInterceptor;
import org.apache.cxf.interceptor.LoggingOutInterceptor;
import org.apache.cxf.jaxws.JaxWsProxyFactoryBean;
import org.apache.cxf.transport.common.gzip.GZIPOutInterceptor;
import org.apache.cxf.transport.http.HTTPConduit;

public abstract class SoapClient<T> {

	protected T client;

	/**
	 * A negative gzipThreshold sends no compressed request, a non positive timeout keeps the
	 * default one
	 */
	@SuppressWarnings("unchecked")
	public SoapClient(String endpoint, Class<T> serviceClass, int gzipThreshold, boolean log, int timeout) {
		JaxWsProxyFactoryBean factory = new JaxWsProxyFactoryBean();
		factory.setServiceClass(serviceClass);
		factory.setAddress(endpoint);
		if (log) {
			factory.getInInterceptors().add(new LoggingInInterceptor());
			factory.getOutInterceptors().add(new LoggingOutInterceptor());
		}
		if (gzipThreshold >= 0)
			factory.getOutInterceptors().add(new GZIPOutInterceptor(gzipThreshold));
		client = (T) factory.create();
		if (timeout > 0) {
			Client proxy = ClientProxy.getClient(client);
			HTTPConduit conduit = (HTTPConduit) proxy.getConduit();
			conduit.getClient().setConnectionTimeout(timeout);
			conduit.getClient().setReceiveTimeout(timeout);
		}
	}
}
