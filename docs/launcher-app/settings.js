// Настройки лаунчера, обслуживание и обновление.
async function loadSettings() {
  const ram = await act('ramSt', 'getRamMb', {}, '');
  if (ram) $('ram').value = ram.mb;
  const sc = await act('scaleSt', 'getUiScale', {}, '');
  if (sc) $('scale').value = sc.scale;
  const c = await act('closeSt', 'getCloseAfterLaunch', {}, '');
  if (c) $('closeAfter').checked = c.value;
  const m = await act('minSt', 'getMinimizeAfterLaunch', {}, '');
  if (m) $('minAfter').checked = m.value;
}

$('ramSave').onclick = () => {
  const mb = parseInt($('ram').value, 10);
  if (!(mb > 0)) return say('ramSt', 'Укажите объём в МБ', true);
  act('ramSt', 'setRamMb', {mb}, 'Сохранено');
};
$('scaleSave').onclick = async () => {
  const scale = parseFloat($('scale').value);
  if (!(scale > 0)) return say('scaleSt', 'Укажите масштаб', true);
  const r = await act('scaleSt', 'setUiScale', {scale}, '');
  if (!r) return;
  $('scale').value = r.scale;
  applyScale(r.scale);
  say('scaleSt', 'Масштаб ' + r.scale);
};
$('closeAfter').onchange = e => act('closeSt', 'setCloseAfterLaunch', {value: e.target.checked}, 'Сохранено');
$('minAfter').onchange = e => act('minSt', 'setMinimizeAfterLaunch', {value: e.target.checked}, 'Сохранено');

confirmClick($('resetBtn'), async () => {
  const r = await act('setSt', 'resetLauncher', {}, 'Лаунчер сброшен, войдите заново');
  if (!r) return;
  applyScale(r.scale);
  $('nick').value = '';
  emit('logout');
  loadSettings();
});
confirmClick($('buildsBtn'), () => act('setSt', 'deleteBuildsFolder', {}, 'Папка сборок удалена'));
$('folderBtn').onclick = () => act('setSt', 'openBuildFolder', {}, 'Папка сборок открыта');

async function checkUpdate() {
  const r = await act('updSt', 'checkLauncherUpdate', {}, '');
  if (!r) return;
  $('updBtn').hidden = !r.available;
  say('updSt', r.available ? 'Доступно обновление' : 'Установлена последняя версия');
}
$('checkUpdBtn').onclick = checkUpdate;
$('updBtn').onclick = () => act('updSt', 'launchUpdate', {}, 'Лаунчер закрывается для обновления…');

loadSettings();
checkUpdate();
