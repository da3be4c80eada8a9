/*
 * Callback type that receives the ApiGateway so callers can adjust its configuration.
 */
package com.fs.serve;

import services.moleculer.web.ApiGateway;

public interface SettingInterface {
    public void setting(ApiGateway gateWay);
}
