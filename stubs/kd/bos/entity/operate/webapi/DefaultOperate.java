package kd.bos.entity.operate.webapi;

import kd.bos.form.operate.webapi.AbstractOperateWebApi;

/**
 * Stand-in for the host platform's default operation web API.
 */
public class DefaultOperate extends AbstractOperateWebApi {
}
