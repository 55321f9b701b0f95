package kd.bos.form;

import java.util.List;
import java.util.Map;

import kd.bos.entity.rule.AbstractRule;
import kd.bos.form.control.Control;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.webapi.AbstractOperateWebApi;

/**
 * Stand-in for the host platform's form metadata provider interface, which this module implements.
 */
public interface IFormMetadataProvide {
    FormConfig getFormConfig(String formId);

    <T extends Control> T getControl(String formId, String key);

    List<String> getHeadDecimalFields(String formId);

    List<String> getHeadDateTimeFields(String formId);

    Map<String, List<AbstractRule>> getAllEntityRules(String formId);

    FormOperate getFormOperation(String entityId, String operationKey);

    String getFormPluginScripts(String formId, String key);

    Map<String, Object> getListMeta(String formId);

    Map<String, Object> getMobListMeta(String formId);

    Map<String, Object> getMobFilterMeta(String formId);

    Map<String, Object> getListToolBar(String formId);

    FormConfig getListFormConfig(String formId);

    FormConfig getMobListFormConfig(String formId);

    Map<String, Object> getFilterMeta(String formId);

    Object getListQingView(String billFormId);

    BinderMap getBinderMap(String formId);

    AbstractOperateWebApi getFormOperationApi(String entityId, String operationKey);
}
