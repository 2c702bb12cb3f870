/*
 * Builds a to-do message for a mobile inventory task: the constructor fills the base message with
 * the title, content, task id and recipients, then links its detail page to a mobile form for that
 * task under the current account. setAppInfo supplies a default head image only when none is set.
 */
package kd.fi.fa.business.message;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.url.UrlService;
import kd.bos.util.StringUtils;

/**
 * 人人资产项目
 */
public class FapTodoInfo extends FaTodoInfo {

    public FapTodoInfo(String itemTitle, String content, String taskId, List<Long> userIds){
        super("", itemTitle, content, taskId, "", userIds);
        String clientUrl = UrlService.getDomainContextUrl();
        StringBuilder urlWithEncodedParams = new StringBuilder(clientUrl);
        // The slash is added only when the domain URL lacks one, so the template path always joins
        // with exactly one separator. The trim affects only this check, not the appended text.
        if (!clientUrl.trim().endsWith("/")) {
            urlWithEncodedParams.append("/");
        }
        String urlTpl = "%sintegration/yzjShareOpen.do?mb_formId=fa_inventrecord_moblist&taskid=%s&device=mob&accountId=%s";
        String mobContentUrl = String.format(urlTpl, urlWithEncodedParams, taskId, RequestContext.get().getAccountId());
        this.setDetailUrl(mobContentUrl);
        this.setTitle(ResManager.loadKDString("人人资产", "FapTodoInfo_0", "fi-fa-business"));
        // A blank item title falls back to a localized default.
        if(StringUtils.isEmpty(itemTitle)){
            this.setItemTitle(ResManager.loadKDString("盘点通知", "FapTodoInfo_1", "fi-fa-business"));
        }
    }

    @Override
    public void setAppInfo(String channelNumber, String appNumber) {
        super.setAppInfo(channelNumber, appNumber);
        // The check runs after the base call, so an image set by the app info is kept.
        if(StringUtils.isEmpty(super.getHeadImg())){
            this.setHeadImg("https://static.yunzhijia.com/docrest/file/downloadfile/5b165c4e364a0f54eac03e18");
        }
    }

}
