package net.fenmeno.depot;

final class AlertRule {
private AlertRule() {}
// A percent of zero or less means any drop below the previous price counts; 0.004 absorbs rounding.
static boolean dropHit(double previousPrice, double price, double referencePrice, double percent) {
if (price <= 0) return false;
if (percent <= 0) return previousPrice > 0 && price < previousPrice - 0.004;

double basis = previousPrice;

// A positive reference price replaces the previous price as basis; basis 50 at 20% hits at 40.004
// or less.
if (referencePrice > 0) basis = referencePrice;
return basis > 0 && price <= basis * (1 - percent / 100) + 0.004;
}
}
