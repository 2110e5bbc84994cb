package net.fenmeno.depot;

final class AlertRule {
private AlertRule() {}
// A percent of zero or less means any drop below the previous price counts; 0.004 absorbs rounding.
static boolean dropHit(double previousBalance, double currentRegular, double salePrice, double percent) {
if (currentRegular <= 0) return false;
if (percent <= 0) return previousBalance > 0 && currentRegular < previousBalance - 0.004;

double basis = previousBalance;

// A positive sale price replaces the previous price as basis; basis 50 at 20% hits at 40.004 or
// less.
if (salePrice > 0) basis = salePrice;
return basis > 0 && currentRegular <= basis * (1 - percent / 100) + 0.004;
}
}
