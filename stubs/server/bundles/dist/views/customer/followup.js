// Replacement backend for local runs: placeholder Weex page "customer/followup" (not the real page).
define('@weex-component/placeholder', function (require, exports, module) {
  module.exports = { template: { type: 'div', children: [{ type: 'text', attr: { value: 'Placeholder page: customer/followup' } }] } };
});
bootstrap('@weex-component/placeholder');
