// Stand-in for the host platform type kd.bos.form.IFormView (the host cannot be had here).
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;

/** An open form: its data model, page cache and field enabling. */
public interface IFormView {
    IPageCache getPageCache();
    void setEnable(Boolean enable, int row, String... keys);
    void setEnable(Boolean enable, String... keys);
    IDataModel getModel();
}
