/*
 * Provides the Chinese-language message table as a ListResourceBundle that pairs keys from
 * Messages with format strings using %s, %g and %d placeholders. Each value except the last two is
 * a literal. The last two values are built by PackedText from long arrays when the bundle is
 * constructed.
 */
package com.miremex.libraries.fluid;

import com.miremex.engine.MireMexInternalAPI;

import java.util.ListResourceBundle;

@MireMexInternalAPI
public final class Messages_zh extends ListResourceBundle
{
	/**
	 * The placeholder count in each value must match the arguments passed with its key. For
	 * example, verifyCompatible passes Messages.K with no arguments, and its row has no
	 * placeholders.
	 */
	private Object[][] contents = new Object[][]
	{
		{Messages.a, "%s不是数（NaN）"},
		{Messages.b, "%s必须为正：%g"},
		{Messages.c, "速率不能为负：%s = %g"},
		{Messages.d, "优先级必须是非负整数：%s = %d"},
		{Messages.e, "数量不能为负：%s = %g"},
		{Messages.f, "分数必须为正：%s = %g"},
		{Messages.g, "分数不能为负：%s = %g"},
		{Messages.h, "数量不能大于容量：%s = %g > %s = %g"},
		{Messages.i, "延迟时间不能为负：%s = %g"},
		{Messages.j, "容量必须为正：%s = %g"},
		{Messages.k, "数量必须为正：%s = %g"},
		{Messages.l, "新容量值低于当前数量：%g < %g"},
		{Messages.m, "模块不能为空：%s"},
		{Messages.n, "在优先级模式中，输出批只能设置为和输入相同优先级"},
		{Messages.o, "非法模式：%s = %s"},
		{Messages.p, "flush()调用时模块中的数量必须为正：%g"},
		{Messages.q, "数量只能在罐空时更新"},
		{Messages.r, "%s端口的流速率评估为最大；您必须设置限制"},
		{Messages.s, "数量值不能设置低于TOLERANCE（%g）：%s = %g"},
		{Messages.t, "容量不能设置低于TOLERANCE（%g）：  %s = %g"},
		{Messages.u, "速率值不能设置低于RATE_TOLERANCE（%g）：%s = %g"},
		{Messages.v, "速率 = %g评估低于RATE_TOLERANCE（%g）且已经归零"},
		{Messages.w, "输送带输出速率 = %g评估低于RATE_TOLERANCE（%g）且已经归零；它可能引起输送带阻塞"},
		{Messages.x, "输送带批（部分）总大小 = %g小于实际量 = %g；一些量被取整而失去"},
		{Messages.y, "批序号超出范围：%d"},
		{Messages.z, "批不能为空：%s"},
		{Messages.A, "批颜色不能为空：%s"},
		{Messages.B, "%s要求流体库初始化完全完成"},
		{Messages.C, "%s不能动态改变"},
		{Messages.D, "%s不能在运行时改变"},
		{Messages.E, "输入数超出范围：%s = %d不在[%d..%d]范围内"},
		{Messages.F, "%s已经连接到%s"}, {Messages.G, "%s不能连接到%s"},
		{Messages.H, "%s只能连接到%s"},
		{Messages.I, "必须指定输送带皮带以获得输送带长度"},
		{Messages.J, "错误的数量类型：%s，要求：%s"},
		{Messages.K, "体积和质量参数不兼容"},
		{Messages.L, "数量单位不一致：%s和%s"},
		{Messages.M, new PackedText(new long[]{-5785197717961655035L, 4700345326454690177L, 8368645416976363562L, 8760975975197298219L,
				-348640101557073369L, -85190409289456982L, 4579154337756507268L, 2130629216057795423L,
				-8879813565944541074L}).toString()},
		{Messages.N, new PackedText(new long[]{-8053184465586132785L, 1894654733162797887L, -3135752223981091703L, 5897431862934024191L,
				8015008382295180055L, -1148622102437753975L, 3727314526119895009L, 6843798665188134538L,
				6259491099661304358L, -6296531096412233935L, -3719369857010719387L, -3804846065447070846L,
				-2131259162502734102L, 2919788408430286883L, 2824387222756585959L, 7185682269211483075L,
				-7971439559922807149L}).toString()}
	};

	/**
	 * Returns the same array on every call, and ListResourceBundle reads these rows to answer key
	 * lookups.
	 */
	@Override
	protected Object[][] getContents(){return contents;}
}
