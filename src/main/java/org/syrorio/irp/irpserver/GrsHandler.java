package org.syrorio.irp.irpserver;

import org.syrorio.irp.irplib.core.IrpMessage;

/**
 * 主注册站请求处理接口
 */
public interface GrsHandler {
  /** 验证IRS身份 */
  IrpMessage verifyIRS(IrpMessage msg);

  /** 解析DOID */
  IrpMessage doidResolve(IrpMessage msg);

  /** 创建注册站 */
  IrpMessage createOrg(IrpMessage msg);
  /** 更新注册站 */
  IrpMessage updateOrg(IrpMessage msg);
  /** 删除注册站 */
  IrpMessage deleteOrg(IrpMessage msg);

}
